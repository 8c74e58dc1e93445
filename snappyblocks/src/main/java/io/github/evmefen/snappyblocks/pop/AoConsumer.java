/*
 * Wraps an output object so that, when ShaderPack.separateAo() is true, quad corners are written
 * with red, green and blue passed through unscaled and the per-corner factor folded into the
 * alpha. All other calls go straight to the delegate. Callers should write to the object wrap
 * returns.
 */
package io.github.evmefen.snappyblocks.pop;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5611;
import net.minecraft.class_765;
import net.minecraft.class_777;
import net.minecraft.class_9848;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record AoConsumer(class_4588 delegate) implements class_4588 {
	public static class_4588 wrap(class_4588 out) {
		// When separateAo is false no wrapper is added and the argument itself comes back.
		return ShaderPack.separateAo() ? new AoConsumer(out) : out;
	}

	@Override
	public class_4588 method_22912(float x, float y, float z) {
		return delegate.method_22912(x, y, z);
	}

	@Override
	public class_4588 method_1336(int r, int g, int b, int a) {
		return delegate.method_1336(r, g, b, a);
	}

	@Override
	public class_4588 method_39415(int argb) {
		return delegate.method_39415(argb);
	}

	@Override
	public class_4588 method_22913(float u, float v) {
		return delegate.method_22913(u, v);
	}

	@Override
	public class_4588 method_60796(int u, int v) {
		return delegate.method_60796(u, v);
	}

	@Override
	public class_4588 method_22921(int u, int v) {
		return delegate.method_22921(u, v);
	}

	@Override
	public class_4588 method_22914(float x, float y, float z) {
		return delegate.method_22914(x, y, z);
	}

	@Override
	public class_4588 method_75298(float w) {
		return delegate.method_75298(w);
	}

	// Writes the ambient occlusion factor into the vertex alpha instead of darkening the color
	public void method_22920(class_4587.class_4665 pose, class_777 quad, float[] ao, float red, float green, float blue, float alpha, int[] light, int overlay) {
		Vector3fc dir = quad.comp_3723().method_68072();
		Matrix4f m = pose.method_23761();
		// One normal, taken from the quad's face direction under the pose, is shared by all four
		// corners.
		Vector3f n = pose.method_56821(dir, new Vector3f());
		int emission = quad.comp_3726();
		// Exactly four corners are read, so ao and light must each hold at least four entries.
		for (int i = 0; i < 4; ++i) {
			long uv = quad.method_76649(i);
			Vector3f p = m.transformPosition(quad.method_76648(i), new Vector3f());
			// Clamped to the range 0 to 1; for example, ao 0.8 times alpha 1.5 gives 1.2, which is
			// stored as 1.
			float a = Math.max(0, Math.min(1, ao[i] * alpha));
			delegate.method_23919(p.x(), p.y(), p.z(),
					class_9848.method_61318(a, red, green, blue),
					class_5611.method_76641(uv),
					class_5611.method_76642(uv),
					overlay,
					class_765.method_62228(light[i], emission),
					n.x(), n.y(), n.z());
		}
	}
}
