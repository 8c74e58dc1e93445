// Stand-in for Iris's IrisApi (no registry serves Iris): its one instance answers whether a shader
// pack is in use, as the Iris stand-in holds it.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return Iris.packInUse; }
}
