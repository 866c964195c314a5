package handle;

/**
 * A dialog that a DialogCallback shows and hides, and the options it is created from.
 */
public interface DialogHandle {

    interface Options { }
}
