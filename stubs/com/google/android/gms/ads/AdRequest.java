// Stand-in for the ad service's request; the stand-in ads need nothing from it.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder tagForChildDirectedTreatment(boolean childDirected) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
