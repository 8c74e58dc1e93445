/*
 * Compares, cell by cell, the block quads that BlockLook.draw produces with the quads the section
 * compiler builds for the same positions. run turns the requested positions into cells, then calls
 * reference and then copies. reference compiles each affected section twice and gives every quad
 * that disappears when cells are ghosted to the cell it lies in. copies replays each cell's
 * moving-block submit into per-layer Collectors through capture. Both halves yield 28-word quads
 * per layer, which compare checks word by word; the report is written as JSON and logged. The
 * static running, sink and owner fields are set only for the duration of those calls on the
 * probing thread.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The block probe: compares the quads {@link BlockLook#draw} produces with the quads the
 * section compiler builds for the same blocks.
 * <p>
 * The reference half compiles each section with and without the probed cells (see
 * {@link Ghost#only}) and keeps the quads the cells removed; the copy half draws each cell
 * through {@link BlockLook#draw} and captures what the moving-block renderer writes. The two
 * are compared vertex attribute by vertex attribute, and a difference is named by layer,
 * quad, vertex, attribute and both values.
 */
public final class Probe {

    /**
     * Attribute names indexed by a word's position inside a vertex, the same index t that
     * Quad.words and show use.
     */
    private static final String[] ATTR = {"x", "y", "z", "color", "u", "v", "light"};
    /**
     * Bytes per vertex in a section mesh: seven 4-byte words, 7 * 4 = 28. decode rejects any other
     * vertex size.
     */
    private static final int STRIDE = 28;
    /**
     * Caps per-vertex diff entries per cell. The check is against the whole diffs list, so
     * quad-count entries already added for other layers count toward it.
     */
    private static final int MAX_DIFFS = 6;

    /** Non-null while a copy is rendered; used only on the {@link #owner} thread. */
    private static Sink sink;
    /**
     * The only thread for which capture hands out a buffer; set just around the replay loop in
     * copies and cleared in its finally.
     */
    private static Thread owner;
    /** The thread running a probe, if any. */
    private static volatile Thread running;

    /**
     * states is exact + differ; skipped cells are not part of it.
     */
    public record Result(int states, int exact, int differ, int skipped, String summary) { }

    /**
     * True only on the thread currently inside run's reference and copies calls, because run
     * clears running in a finally.
     */
    static boolean active() {
        return running == Thread.currentThread();
    }

    private Probe() { }

    /** Captures a copy's vertices on the probing thread; null anywhere else. */
    public static VertexConsumer capture(Object renderType) {
        // Reads the field once so the null check and the buffer call use the same Sink.
        final Sink s = sink;
        if (s != null && owner == Thread.currentThread()) {
            // The argument is cast to RenderType, and layerOf throws for anything but the three
            // moving-block types, so only those types may reach here while a probe is capturing.
            return s.buffer(layerOf((RenderType) renderType));
        }
        return null;
    }

    /**
     * Matches by identity against the instances RenderTypes returns, not by name or equality.
     */
    private static ChunkSectionLayer layerOf(final RenderType type) {
        if (type == RenderTypes.solidMovingBlock()) return ChunkSectionLayer.SOLID;
        if (type == RenderTypes.cutoutMovingBlock()) return ChunkSectionLayer.CUTOUT;
        if (type == RenderTypes.translucentMovingBlock()) return ChunkSectionLayer.TRANSLUCENT;
        throw new IllegalStateException("Probe: a copy asked for the render type " + type);
    }

    // --- quads ---------------------------------------------------------------------------

    /** One emitted quad: integer words, x,y,z,colour,u,v,light per vertex. */
    private static final class Quad {
        /**
         * Vertex v, attribute t sits at v * 7 + t. Positions and UVs are raw float bits, so
         * equality is bitwise: 0.0 and -0.0 count as different.
         */
        final int[] words;
        Quad(final int[] words) { this.words = words; }

        /**
         * Content-based equals and hashCode let identical quads be counted as multiset keys in
         * reference and minus.
         */
        @Override public boolean equals(final Object o) {
            return o instanceof Quad q && Arrays.equals(words, q.words);
        }
        @Override public int hashCode() {
            return Arrays.hashCode(words);
        }
        /**
         * For example, f(2, 1) reads words[15], the y of the third vertex.
         */
        float f(final int vertex, final int attr) {
            return Float.intBitsToFloat(words[vertex * 7 + attr]);
        }

        /**
         * A point 1/512 from the face's centre, against the cross product of its first two
         * edges, followed by the centre itself.
         */
        double[] probePoint() {
            // The centre is the plain average of the four corners.
            double cx = 0, cy = 0, cz = 0;
            for (int v = 0; v < 4; v++) {
                cx += f(v, 0);
                cy += f(v, 1);
                cz += f(v, 2);
            }
            cx /= 4;
            cy /= 4;
            cz /= 4;
            final double ux = f(1, 0) - f(0, 0);
            final double uy = f(1, 1) - f(0, 1);
            final double uz = f(1, 2) - f(0, 2);
            final double vx = f(2, 0) - f(0, 0);
            final double vy = f(2, 1) - f(0, 1);
            final double vz = f(2, 2) - f(0, 2);
            // n is the cross product u x v of the edges v0->v1 and v0->v2. Example: v0 (0,1,0), v1
            // (0,1,1), v2 (1,1,1), v3 (1,1,0) gives u (0,0,1), v (1,0,1), n (0,1,0). The centre
            // (0.5,1,0.5) moves to y 1 - 1/512, which floors into the block below the face rather
            // than the one above.
            double nx = uy * vz - uz * vy;
            double ny = uz * vx - ux * vz;
            double nz = ux * vy - uy * vx;
            final double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // The negated test also catches NaN lengths; a degenerate quad gets its centre as both
            // points.
            if (!(len > 1e-9)) return new double[] {cx, cy, cz, cx, cy, cz};
            final double k = (1.0 / 512.0) / len;
            return new double[] {cx - nx * k, cy - ny * k, cz - nz * k, cx, cy, cz};
        }
    }

    // --- one probed block ----------------------------------------------------------------

    private static final class Cell {
        final BlockPos pos;
        final BlockState state;
        /**
         * Set by run for air and non-model shapes, and by copies when draw refuses; skipped cells
         * are left out of the comparison.
         */
        String skip; // non-null: why this block is not probed
        /**
         * Per-layer quads from the section compiler (ref) and from the replayed copy (copy).
         */
        final Map<ChunkSectionLayer, List<Quad>> ref = new EnumMap<>(ChunkSectionLayer.class);
        final Map<ChunkSectionLayer, List<Quad>> copy = new EnumMap<>(ChunkSectionLayer.class);

        Cell(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    // --- the capture ---------------------------------------------------------------------

    /** One copy's quads, filled as the layers are written. */
    private static final class Sink {
        /**
         * One Collector per layer, made the first time the renderer asks for that layer.
         */
        final Map<ChunkSectionLayer, Collector> layers = new EnumMap<>(ChunkSectionLayer.class);

        VertexConsumer buffer(final ChunkSectionLayer layer) {
            return layers.computeIfAbsent(layer, l -> new Collector());
        }
    }

    /** Collects written vertices into quads, in the word layout {@link #decode} produces. */
    private static final class Collector implements VertexConsumer {
        final List<Quad> quads = new ArrayList<>();
        /**
         * quad buffers the current quad's four vertices, cur the vertex being built, and count how
         * many vertices of quad are committed.
         */
        private final int[] quad = new int[28];
        private final int[] cur = new int[7];
        private int count;
        /**
         * open marks cur as holding an uncommitted vertex, so a repeated commit does nothing.
         */
        private boolean open;
        int partial; // vertices of an unfinished quad after finish(): must be 0

        /**
         * Copies cur into slot count and zeroes it, so an attribute never set reads as 0. On the
         * fourth vertex it emits a clone, because quad is reused for the next one.
         */
        private void commit() {
            if (!open) return;
            System.arraycopy(cur, 0, quad, count * 7, 7);
            Arrays.fill(cur, 0);
            open = false;
            if (++count == 4) {
                quads.add(new Quad(quad.clone()));
                count = 0;
            }
        }

        /** Commits the last vertex and records how many vertices an unfinished quad holds. */
        void finish() {
            commit();
            partial = count;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            // The previous vertex is committed only when the next one starts, so setters called
            // after addVertex still apply to the open vertex.
            commit();
            cur[0] = Float.floatToRawIntBits(x);
            cur[1] = Float.floatToRawIntBits(y);
            cur[2] = Float.floatToRawIntBits(z);
            open = true;
            return this;
        }

        @Override
        public void addVertex(final float x, final float y, final float z, final int color,
                              final float u, final float v, final int overlay, final int light,
                              final float nx, final float ny, final float nz) {
            // The all-in-one form commits at once. Overlay and the normal are dropped.
            addVertex(x, y, z);
            cur[3] = color;
            cur[4] = Float.floatToRawIntBits(u);
            cur[5] = Float.floatToRawIntBits(v);
            cur[6] = light;
            commit();
        }

        @Override public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            // Packed as ARGB; for example r 255, g 128, b 0, a 255 gives 0xFFFF8000.
            cur[3] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }
        @Override public VertexConsumer setColor(final int packed) {
            cur[3] = packed;
            return this;
        }
        @Override public VertexConsumer setUv(final float u, final float v) {
            cur[4] = Float.floatToRawIntBits(u);
            cur[5] = Float.floatToRawIntBits(v);
            return this;
        }
        @Override public VertexConsumer setUv1(final int u, final int v) {
            return this; // overlay is not stored
        }
        @Override public VertexConsumer setUv2(final int u, final int v) {
            // Low 16 bits from u, high 16 from v; show and describe read them as block and sky.
            // For example setUv2(240, 240) gives 0x00F000F0.
            cur[6] = (u & 0xFFFF) | (v & 0xFFFF) << 16;
            return this;
        }
        /**
         * This and the next two setters store nothing, so these attributes are never compared.
         */
        @Override public VertexConsumer setUv3(final float u, final float v) {
            return this;
        }
        @Override public VertexConsumer setNormal(final float x, final float y, final float z) {
            return this;
        }
        @Override public VertexConsumer setLineWidth(final float width) {
            return this;
        }
    }

    // --- the driver ----------------------------------------------------------------------

    public static Result run(final ClientLevel level, final Collection<BlockPos> positions,
                             final Path out) throws IOException {
        final Minecraft mc = Minecraft.getInstance();
        // A null level, or one other than the client's current level, is rejected before anything
        // is touched.
        if (level == null || level != mc.level) {
            throw new IllegalStateException("Probe.run needs the client's current level");
        }
        // Cells are keyed by the packed position and kept in input order for the report. A
        // repeated position replaces its cell but keeps its first place.
        final Map<Long, Cell> cells = new LinkedHashMap<>();
        for (final BlockPos p : positions) {
            // An immutable copy, because the cell keeps the position for the whole run.
            final BlockPos pos = p.immutable();
            final Cell c = new Cell(pos, level.getBlockState(pos));
            if (c.state.isAir()) {
                c.skip = "air";
            } else if (c.state.getRenderShape() != RenderShape.MODEL) {
                c.skip = "render shape " + c.state.getRenderShape();
            }
            cells.put(pos.asLong(), c);
        }

        final List<String> warnings = new ArrayList<>();
        // running is cleared in finally, so active() does not stay true after a failure in either
        // half.
        running = Thread.currentThread();
        try {
            // reference runs first, so a cell that copies later marks as refused may already hold
            // ref quads; it is still reported as skipped.
            reference(level, mc, cells, warnings);
            copies(level, mc, cells, warnings);
        } finally {
            running = null;
        }

        final StringBuilder json = new StringBuilder(64 * 1024);
        int exact = 0;
        int differ = 0;
        int skipped = 0;
        final StringBuilder rows = new StringBuilder();
        for (final Cell c : cells.values()) {
            if (rows.length() > 0) rows.append(",\n");
            rows.append("{\"pos\":[")
                .append(c.pos.getX()).append(',').append(c.pos.getY()).append(',').append(c.pos.getZ())
                .append("],\"state\":\"").append(esc(describe(c.state))).append("\",");
            if (c.skip != null) {
                skipped++;
                rows.append("\"result\":\"SKIPPED\",\"why\":\"").append(esc(c.skip)).append("\"}");
                continue;
            }
            // Only cells that neither half skipped reach compare.
            final List<String> diffs = compare(c);
            if (diffs.isEmpty()) {
                exact++;
                // EXACT rows show the reference side's per-layer quad counts.
                rows.append("\"result\":\"EXACT\",\"quads\":").append(quadCounts(c)).append('}');
            } else {
                differ++;
                rows.append("\"result\":\"DIFFER\",\"refQuads\":").append(quadCounts(c.ref))
                    .append(",\"copyQuads\":").append(quadCounts(c.copy))
                    .append(",\"diffs\":[").append(String.join(",", diffs)).append("]}");
            }
        }

        // Skipped cells are reported in their own count and are not part of states.
        final int states = exact + differ;
        final String summary = "BlockLook probe: " + states + " states, " + exact + " exact, "
            + differ + " differ";
        json.append("{\"mc\":\"").append(SharedConstants.getCurrentVersion().name())
            .append("\",\"format\":\"block\",")
            .append("\"compared\":[\"x\",\"y\",\"z\",\"color\",\"u\",\"v\",\"light\",\"quads per layer\"],")
            .append("\"notStored\":[\"normal\",\"overlay\"],")
            .append("\"states\":").append(states).append(",\"exact\":").append(exact)
            .append(",\"differ\":").append(differ).append(",\"skipped\":").append(skipped)
            .append(",\"warnings\":[");
        for (int i = 0; i < warnings.size(); i++) {
            json.append(i > 0 ? "," : "").append('"').append(esc(warnings.get(i))).append('"');
        }
        json.append("],\n\"results\":[\n").append(rows).append("\n]}\n");

        // With a null path nothing is written; otherwise missing parent directories are created
        // first.
        if (out != null) {
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            Files.writeString(out, json);
        }
        BlockLook.LOG.info(summary);
        for (final String w : warnings) BlockLook.LOG.warn("BlockLook probe warning: {}", w);
        return new Result(states, exact, differ, skipped, summary);
    }

    // --- the reference half --------------------------------------------------------------

    /** Compiles each section twice - with and without the cells - and keeps each cell's quads. */
    private static void reference(final ClientLevel level, final Minecraft mc,
                                  final Map<Long, Cell> cells, final List<String> warnings) {
        final ModelManager models = mc.getModelManager();
        // Uses the client's ambient-occlusion and cutout-leaves settings, the same two that copies
        // puts into its OptionsRenderState.
        final SectionCompiler compiler = new SectionCompiler(mc.options.ambientOcclusion().get(),
            mc.options.cutoutLeaves().get(), models.getBlockStateModelSet(),
            models.getFluidStateModelSet(), mc.getBlockColors());

        // Non-skipped cells are grouped by section, so each section is compiled only twice
        // whatever the number of its cells.
        final Map<Long, List<Cell>> bySection = new LinkedHashMap<>();
        for (final Cell c : cells.values()) {
            if (c.skip != null) continue;
            bySection.computeIfAbsent(SectionPos.asLong(c.pos), k -> new ArrayList<>()).add(c);
        }

        // One builder pack is reused for every compile, cleared after each one and closed when all
        // sections are done.
        final RenderRegionCache regions = new RenderRegionCache();
        try (SectionBufferBuilderPack pack = new SectionBufferBuilderPack()) {
            for (final Map.Entry<Long, List<Cell>> e : bySection.entrySet()) {
                final SectionPos sp = SectionPos.of(e.getKey());
                final RenderSectionRegion region = regions.createRegion(level, e.getKey());
                final LongOpenHashSet targets = new LongOpenHashSet();
                for (final Cell c : e.getValue()) targets.add(c.pos.asLong());

                // The full compile passes an empty set, and the ghosted compile passes the
                // positions of this section's cells.
                final Map<ChunkSectionLayer, List<Quad>> full = compile(compiler, sp, region, pack,
                    new LongOpenHashSet());
                final Map<ChunkSectionLayer, List<Quad>> ghosted = compile(compiler, sp, region, pack,
                    targets);

                // Quads only the full compile has are the cells' own; quads only the ghosted
                // compile has mean a ghost changed a neighbour.
                final BlockPos origin = sp.origin();
                // A multiset difference per layer. kept counts the ghosted quads, and each full
                // quad uses up one match; unmatched quads are the removed ones. Example: full A,
                // A, B against ghosted A leaves the second A and B as removed.
                for (final ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                    final List<Quad> all = full.getOrDefault(layer, List.of());
                    final Map<Quad, Integer> kept = new HashMap<>();
                    for (final Quad q : ghosted.getOrDefault(layer, List.of())) {
                        kept.merge(q, 1, Integer::sum);
                    }
                    for (final Quad q : all) {
                        final Integer n = kept.get(q);
                        if (n != null && n > 0) {
                            kept.put(q, n - 1);
                        } else {
                            // Quad positions are taken as section-relative; ownerOf adds the
                            // section origin.
                            final double[] p = q.probePoint();
                            final Cell owner = ownerOf(cells, origin, p);
                            if (owner == null) {
                                warnings.add("a removed " + layer + " quad at section-relative "
                                    + Arrays.toString(Arrays.copyOf(p, 3)) + " in section " + sp
                                    + " belongs to no probed cell");
                            } else {
                                owner.ref.computeIfAbsent(layer, l -> new ArrayList<>()).add(q);
                            }
                        }
                    }
                    // Counts still left in kept belong to quads that only the ghosted compile
                    // produced.
                    int leaked = 0;
                    for (final int n : kept.values()) leaked += n;
                    if (leaked > 0) {
                        warnings.add(leaked + " " + layer + " quads of section " + sp
                            + " exist only with the ghosts on (the ghost changed a neighbour)");
                    }
                }
            }
        }
    }

    /**
     * The 27 offsets of the 3x3x3 cube around a block, sorted by Manhattan distance: 1 at 0, 6 at
     * 1, 12 at 2 and 8 at 3. The object sort is stable, so ties keep the dy, dx, dz loop order.
     */
    private static final int[][] NEAR = new int[27][];
    static {
        int n = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) NEAR[n++] = new int[] {dx, dy, dz};
            }
        }
        Arrays.sort(NEAR, Comparator.comparingInt(d -> Math.abs(d[0]) + Math.abs(d[1]) + Math.abs(d[2])));
    }

    /**
     * The cell a quad belongs to: the cell holding the offset point or the centre. Failing
     * that, the nearest cell around the centre, but only when exactly one cell is that close.
     */
    private static Cell ownerOf(final Map<Long, Cell> cells, final BlockPos origin, final double[] p) {
        // k = 0 tries the offset point, k = 1 the centre. floor maps -0.002 to -1, not 0.
        for (int k = 0; k < 2; k++) {
            final Cell c = cells.get(origin.offset((int) Math.floor(p[k * 3]),
                (int) Math.floor(p[k * 3 + 1]), (int) Math.floor(p[k * 3 + 2])).asLong());
            if (c != null) return c;
        }
        // Fallback search around the block that holds the centre.
        final BlockPos at = origin.offset((int) Math.floor(p[3]), (int) Math.floor(p[4]),
            (int) Math.floor(p[5]));
        Cell found = null;
        int foundDist = -1;
        for (final int[] d : NEAR) {
            final int dist = Math.abs(d[0]) + Math.abs(d[1]) + Math.abs(d[2]);
            // After the first hit, the search stops at the first larger distance. A second cell at
            // the same distance makes the owner ambiguous, so null is returned. Example: no cell
            // at the centre but probed cells both above and below it, each at distance 1, gives
            // null.
            if (found != null && dist > foundDist) break;
            final Cell c = cells.get(at.offset(d[0], d[1], d[2]).asLong());
            if (c == null) continue;
            if (found != null) return null; // two cells this close: ambiguous
            found = c;
            foundDist = dist;
        }
        return found;
    }

    /** One compile of a section, the given blocks ghosted out. */
    private static Map<ChunkSectionLayer, List<Quad>> compile(final SectionCompiler compiler,
                                                              final SectionPos sp,
                                                              final RenderSectionRegion region,
                                                              final SectionBufferBuilderPack pack,
                                                              final LongOpenHashSet only) {
        // The ghost set is cleared in finally, so later compiles are not affected even if this
        // compile throws.
        Ghost.only(only);
        SectionCompiler.Results results;
        try {
            results = compiler.compile(sp, region, VertexSorting.DISTANCE_TO_ORIGIN, pack);
        } finally {
            Ghost.only(null);
        }
        final Map<ChunkSectionLayer, List<Quad>> out = new EnumMap<>(ChunkSectionLayer.class);
        // The meshes are decoded into int arrays before release and clearAll, because decode reads
        // their buffers directly.
        try {
            for (final var e : results.renderedLayers.entrySet()) {
                out.put(e.getKey(), decode(e.getValue()));
            }
        } finally {
            results.release();
            pack.clearAll();
        }
        return out;
    }

    /** Reads a block-format section mesh back into quads, the colour turned from ABGR to ARGB. */
    private static List<Quad> decode(final MeshData mesh) {
        if (mesh.drawState().format().getVertexSize() != STRIDE) {
            throw new IllegalStateException("the chunk layer format is not the 28-byte block format");
        }
        // duplicate leaves the mesh buffer's own position and order alone; words are read in
        // native byte order.
        final ByteBuffer buf = mesh.vertexBuffer().duplicate().order(ByteOrder.nativeOrder());
        final int base = buf.position();
        // Integer division: leftover vertices beyond a multiple of four are not read.
        final int n = mesh.drawState().vertexCount() / 4;
        final List<Quad> quads = new ArrayList<>(n);
        for (int q = 0; q < n; q++) {
            final int[] words = new int[28];
            for (int v = 0; v < 4; v++) {
                final int off = base + (q * 4 + v) * STRIDE;
                final int abgr = buf.getInt(off + 12);
                words[v * 7] = buf.getInt(off);
                words[v * 7 + 1] = buf.getInt(off + 4);
                words[v * 7 + 2] = buf.getInt(off + 8);
                // Swaps red and blue: ABGR 0xFF0080FF becomes ARGB 0xFFFF8000, the same packing
                // Collector.setColor uses.
                words[v * 7 + 3] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
                words[v * 7 + 4] = buf.getInt(off + 16);
                words[v * 7 + 5] = buf.getInt(off + 20);
                words[v * 7 + 6] = buf.getInt(off + 24);
            }
            quads.add(new Quad(words));
        }
        return quads;
    }

    // --- the copy half -------------------------------------------------------------------

    private static void copies(final ClientLevel level, final Minecraft mc,
                               final Map<Long, Cell> cells, final List<String> warnings) {
        // Collects what BlockLook.draw submits, so the submits can be replayed below one at a
        // time.
        final SubmitNodeStorage storage = new SubmitNodeStorage();
        final LookPass pass = LookPass.of(storage);
        int drawn = 0;
        for (final Cell c : cells.values()) {
            if (c.skip != null) continue;
            final PoseStack pose = new PoseStack();
            // Each coordinate's low four bits put the copy at its section-relative spot, like the
            // reference quads; -1 & 15 is 15, so negative coordinates also land in 0..15.
            pose.translate(c.pos.getX() & 15, c.pos.getY() & 15, c.pos.getZ() & 15);
            // A refused cell is skipped even though reference may already have filled its ref
            // quads.
            if (BlockLook.draw(c.state, c.pos, pose, pass, 0, 0)) {
                drawn++;
            } else {
                c.skip = "BlockLook.draw refused it";
            }
        }

        final List<MovingBlockFeatureRenderer.Submit> submits = new ArrayList<>();
        // Only moving-block submits are kept; any other submit kind is dropped.
        storage.drainPhases(phase ->
            phase.sortInto((submit, strictlyOrdered) -> {
                if (submit instanceof MovingBlockFeatureRenderer.Submit s) submits.add(s);
            })
        );
        // A mismatch means some draws produced no moving-block submit or produced more than one.
        if (submits.size() != drawn) {
            warnings.add(drawn + " copies drawn but " + submits.size() + " moving-block submits collected");
        }

        final ModelManager models = mc.getModelManager();
        // Mirrors the two options used by the reference compiler.
        final OptionsRenderState options = new OptionsRenderState();
        options.ambientOcclusion = mc.options.ambientOcclusion().get();
        options.cutoutLeaves = mc.options.cutoutLeaves().get();
        final FeatureFrameContext context = new FeatureFrameContext(options, null,
            models.getBlockStateModelSet(), mc.getBlockColors(), null, null, null, null);

        final MovingBlockFeatureRenderer renderer = new MovingBlockFeatureRenderer();
        // From here capture returns collectors, but only on this thread and only while sink is
        // non-null.
        owner = Thread.currentThread();
        try {
            for (final MovingBlockFeatureRenderer.Submit s : submits) {
                // A submit is matched to its cell by the block position in its render state.
                final Cell c = cells.get(s.movingBlockRenderState().blockPos.asLong());
                if (c == null) {
                    warnings.add("a submit for " + s.movingBlockRenderState().blockPos + " is no probed cell");
                    continue;
                }
                // A fresh Sink per submit keeps each cell's quads apart; prepareGroup and then
                // finishExecute render a group of one.
                final Sink sk = new Sink();
                sink = sk;
                renderer.prepareGroup(context, List.of(s), false);
                renderer.finishExecute(context);
                for (final var e : sk.layers.entrySet()) {
                    // finish commits the last open vertex, which no later addVertex would
                    // otherwise commit.
                    e.getValue().finish();
                    if (e.getValue().partial != 0) {
                        warnings.add(c.pos + ": a copy left a partial quad in " + e.getKey());
                    }
                    // put replaces, so if two submits map to the same cell, the later one's quads
                    // stay.
                    c.copy.put(e.getKey(), e.getValue().quads);
                }
            }
        } finally {
            sink = null;
            owner = null;
        }
    }

    // --- comparison ----------------------------------------------------------------------

    private static List<String> compare(final Cell c) {
        final List<String> diffs = new ArrayList<>();
        // Each layer is checked on its own; a missing layer counts as an empty list.
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            final List<Quad> refList = c.ref.getOrDefault(layer, List.of());
            final List<Quad> copyList = c.copy.getOrDefault(layer, List.of());
            // When counts differ, the entry lists the quads present on only one side, and the
            // per-vertex comparison is skipped for that layer.
            if (refList.size() != copyList.size()) {
                diffs.add("{\"attr\":\"quads\",\"layer\":\"" + layer + "\",\"ref\":" + refList.size()
                    + ",\"copy\":" + copyList.size()
                    + ",\"onlyInRef\":" + describe(minus(refList, copyList))
                    + ",\"onlyInCopy\":" + describe(minus(copyList, refList)) + "}");
                continue;
            }
            boolean any = false;
            // Quads are paired by index, so the comparison depends on both sides emitting quads in
            // the same order.
            for (int i = 0; i < refList.size(); i++) {
                final Quad refQuad = refList.get(i);
                final Quad copyQuad = copyList.get(i);
                for (int v = 0; v < 4; v++) {
                    for (int t = 0; t < 7; t++) {
                        final int refBits = refQuad.words[v * 7 + t];
                        final int copyBits = copyQuad.words[v * 7 + t];
                        if (refBits == copyBits) continue;
                        any = true;
                        // Stops recording once the cap is hit but keeps looping, so any still
                        // reflects every difference.
                        if (diffs.size() >= MAX_DIFFS) continue;
                        diffs.add("{\"layer\":\"" + layer + "\",\"quad\":" + i + ",\"vertex\":" + v
                            + ",\"attr\":\"" + ATTR[t]
                            + "\",\"ref\":\"" + show(t, refBits)
                            + "\",\"copy\":\"" + show(t, copyBits) + "\"}");
                    }
                }
            }
            if (!any && !refList.equals(copyList)) {
                diffs.add("{\"attr\":\"order\",\"layer\":\"" + layer + "\"}");
            }
        }
        return diffs;
    }

    /**
     * Multiset difference that keeps duplicates. Example: from A, A, B without A gives A, B.
     */
    private static List<Quad> minus(final List<Quad> from, final List<Quad> without) {
        final Map<Quad, Integer> left = new HashMap<>();
        for (final Quad q : without) left.merge(q, 1, Integer::sum);
        final List<Quad> out = new ArrayList<>();
        for (final Quad q : from) {
            final Integer n = left.get(q);
            if (n != null && n > 0) left.put(q, n - 1);
            else out.add(q);
        }
        return out;
    }

    /** Up to four quads in the words a reader can act on: position, colour, light. */
    private static String describe(final List<Quad> quads) {
        // At most four quads are shown; a trailing "..." entry marks that more exist.
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < quads.size() && i < 4; i++) {
            final Quad q = quads.get(i);
            final double[] p = q.probePoint();
            if (i > 0) sb.append(',');
            // Locale.ROOT keeps '.' as the decimal mark whatever the default locale. Light is
            // printed high half first, then low half.
            sb.append(String.format(Locale.ROOT,
                "\"centre %.3f %.3f %.3f, v0 %.3f %.3f %.3f, v2 %.3f %.3f %.3f, colour 0x%x, light %d/%d\"",
                p[3], p[4], p[5], q.f(0, 0), q.f(0, 1), q.f(0, 2), q.f(2, 0), q.f(2, 1), q.f(2, 2),
                q.words[3], (q.words[6] >> 16) & 0xFFFF, q.words[6] & 0xFFFF));
        }
        return sb.append(quads.size() > 4 ? ",\"...\"]" : "]").toString();
    }

    /**
     * Attribute codes follow ATTR: 0-2, 4 and 5 are floats shown with their raw bits, 3 is colour
     * in hex, and 6 is light. Example: 0x00F000F0 prints as "sky 240 block 240".
     */
    private static String show(final int attr, final int bits) {
        if (attr <= 2 || attr == 4 || attr == 5) {
            return Float.intBitsToFloat(bits) + " (0x" + Integer.toHexString(bits) + ")";
        }
        if (attr == 3) return "0x" + Integer.toHexString(bits);
        return "sky " + ((bits >> 16) & 0xFFFF) + " block " + (bits & 0xFFFF);
    }

    /**
     * Uses the reference side's counts only.
     */
    private static String quadCounts(final Cell c) {
        return quadCounts(c.ref);
    }

    /**
     * EnumMap iterates in layer order, so the counts appear in a fixed order.
     */
    private static String quadCounts(final Map<ChunkSectionLayer, List<Quad>> m) {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<ChunkSectionLayer, List<Quad>> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(e.getKey()).append("\":").append(e.getValue().size());
        }
        return sb.append('}').toString();
    }

    /**
     * Gives the registry key followed by name=value pairs in brackets; a state with no properties
     * gives just the key.
     */
    private static String describe(final BlockState state) {
        final StringBuilder sb = new StringBuilder(
            BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        boolean first = true;
        for (final Property<?> p : state.getProperties()) {
            sb.append(first ? '[' : ',').append(p.getName()).append('=').append(valueName(state, p));
            first = false;
        }
        return first ? sb.toString() : sb.append(']').toString();
    }

    /**
     * The type parameter ties the value to its property, so getName accepts what getValue returns.
     */
    private static <T extends Comparable<T>> String valueName(final BlockState state, final Property<T> p) {
        return p.getName(state.getValue(p));
    }

    /**
     * Backslashes are replaced before quotes, so the backslashes added for quotes are not doubled.
     */
    private static String esc(final String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
