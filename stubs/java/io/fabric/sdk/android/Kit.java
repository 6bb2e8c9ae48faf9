// Stand-in for Fabric's Kit: the Fabric crash-reporting service is not reachable from these
// machines. A component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
