// Stand-in for Fabric's crash-reporting SDK, which no registry serves: it reports nothing
// anywhere and only lets MainService start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    /**
     * Starts nothing here; Fabric's with() initializes the builder's kits.
     */
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
