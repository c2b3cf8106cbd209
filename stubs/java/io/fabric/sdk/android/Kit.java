// Stand-in for Fabric's Kit (crash and analytics service): a kit that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
