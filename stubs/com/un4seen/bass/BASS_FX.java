// Stand-in for the BASS_FX add-on of BASS (com.un4seen.bass): the effect types and parameter
// objects the code sets; BASS keeps them per channel (no sound is processed).
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_PEAKEQ = 0x10004;
    public static final int BASS_FX_BFX_FREEVERB = 0x1000e;
    public static final int BASS_BFX_CHANALL = -1;

    public static int BASS_FX_GetVersion() {
        return 0x02040000;
    }

    public static class BASS_BFX_FREEVERB {
        public float fDryMix;
        public float fWetMix;
        public float fRoomSize;
        public float fDamp;
        public float fWidth;
        public int lMode;
        public int lChannel;
    }

    public static class BASS_BFX_PEAKEQ {
        public int lBand;
        public float fBandwidth;
        public float fQ;
        public float fCenter;
        public float fGain;
        public int lChannel;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }
}
