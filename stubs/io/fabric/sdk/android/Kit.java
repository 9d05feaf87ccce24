// Stand-in for Fabric's kit type (see Fabric.java): the type Fabric.Builder.kits takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
