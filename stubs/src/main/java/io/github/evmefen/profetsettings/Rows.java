// Replacement for the maker's settings library (no registry serves it), written from its callers:
// text laid out in lines.
package io.github.evmefen.profetsettings;

import java.util.ArrayList;
import java.util.List;

public final class Rows {
    private Rows() {
    }

    /** Breaks text at spaces into lines no wider than {@code maxWidth}, keeping the first {@code maxLines}. */
    public static List<String> wrap(Gfx g, String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && g.vanillaWidth(longer) > maxWidth) {
                lines.add(line);
                longer = word;
            }
            line = longer;
        }
        if (!line.isEmpty()) lines.add(line);
        return lines.subList(0, Math.min(maxLines, lines.size()));
    }
}
