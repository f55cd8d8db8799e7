/*
 * Gives each distinct RGB colour a palette index in first-seen order, then builds a PNG palette
 * chunk from those colours; call getIndex for every pixel before building the chunk.
 */
package com.telroren.logipol.android.logipolve.util;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;

import java.util.HashMap;
import java.util.Map;

public final class PngChunkPLTEBuilder {
    private final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
    private int index = -1;

    public int getIndex(int r, int g, int b) {
        // Packs each 0–255 component into one key, e.g. (1, 2, 3) gives 0x010203.
        Integer key = (r << 16) | (g << 8) | b;
        Integer val = this.map.get(key);
        if (null != val) {
            return val;
        }

        this.index++;
        this.map.put(key, this.index);
        return this.index;
    }

    public PngChunkPLTE buildPngChunkPaletteFromCurrentMap(ImageInfo imgInfo) {
        PngChunkPLTE p = new PngChunkPLTE(imgInfo);
        p.setNentries(this.map.size());

        for (Map.Entry<Integer, Integer> m : this.map.entrySet()) {
            int rgb = m.getKey();
            int index = m.getValue();

            // Unpacks the key into red, green and blue at its assigned index.
            p.setEntry(index, (rgb >> 16), (rgb & 0xFF00) >> 8, rgb & 0xFF);
        }
        return p;
    }
}
