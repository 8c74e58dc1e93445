// Stand-in for Sodium's CancellationToken (no registry serves Sodium): named in a compat mixin's signature.
package net.caffeinemc.mods.sodium.client.util.task;

public interface CancellationToken {
}
