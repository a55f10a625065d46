/*
 * Builds the game's resource files under src/main/resources from the tools folder. It produces
 * flat-colour PNG sheets, one binary string table for each of three languages, and res.pak, which
 * holds the tile properties, twelve maps and nine MIDI tracks. main creates the output folder and
 * then runs images, strings and pak in that order. ImageIO writes the PNGs, and the binary files
 * go through write, which replaces any file of the same name. All binary data is big-endian
 * through DataOutputStream, with strings in its length-prefixed modified UTF-8.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Remakes src/main/resources from the readable sources beside it: the placeholder images (flat
 * colours, no art), the string tables from text/*.txt, and res.pak with tiles.prop, the levels
 * from maps/*.txt and the music tracks. Run from the project's root: java tools/ResGen.java
 */
public class ResGen {
    /**
     * Paths are relative to the working directory, so the tool has to run from the project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        images();
        for (String lang : new String[] {"local", "es", "ptbr"}) {
            strings(lang);
        }
        pak();
    }

    // ---- images ----------------------------------------------------------------------------

    /** Writes a sheet of frames of w x h, each filled with its own colour. */
    static void sheet(String name, int w, int h, int... colours) throws Exception {
        // Frames sit side by side in one row, with frame f starting at x = f * w. Three colours of
        // 12 x 12 make a 36 x 12 sheet.
        BufferedImage image = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < colours.length; f++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // The top byte is forced to 0xff, so every pixel is opaque whatever the
                    // colour's own high byte holds.
                    image.setRGB(f * w + x, y, 0xff000000 | colours[f]);
                }
            }
        }
        ImageIO.write(image, "png", new File(OUT, name + ".png"));
    }

    /** n frames shading from one colour towards black, so that frames can be told apart. */
    static int[] shades(int colour, int n) {
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            // Frame i keeps (n + 4 - i) / (n + 4) of each channel. With n = 10, frame 0 keeps the
            // full colour and frame 9 keeps 5/14, so no frame reaches black.
            int r = (colour >> 16 & 255) * (n + 4 - i) / (n + 4);
            int g = (colour >> 8 & 255) * (n + 4 - i) / (n + 4);
            int b = (colour & 255) * (n + 4 - i) / (n + 4);
            colours[i] = r << 16 | g << 8 | b;
        }
        return colours;
    }

    static void images() throws Exception {
        // The indexes here are tile numbers, the same ones MAP_TILES and tilesProp use.
        int[] tiles = new int[58];
        tiles[0] = 0x8b5a2b;                                   // breakable block
        for (int t = 1; t < 16; t++) tiles[t] = 0x606060;      // walls
        for (int t = 16; t < 20; t++) tiles[t] = 0x2e5e2e;     // floors
        tiles[20] = 0x800000;                                  // closed exit
        tiles[21] = 0x00e000;                                  // open exit
        tiles[22] = 0x101010; tiles[23] = 0x303030; tiles[24] = 0x505050;  // burning fuse
        tiles[25] = 0xff8000; tiles[26] = 0xff6000; tiles[27] = 0xff4000;  // breaking block
        tiles[28] = 0x8000c0;                                  // switch
        for (int t = 29; t < 36; t++) tiles[t] = 0xffd000;     // blast, frame 0
        for (int t = 36; t < 43; t++) tiles[t] = 0xffa000;     // blast, frame 1
        tiles[43] = 0xffff00; tiles[44] = 0xff0000; tiles[45] = 0x0000ff;  // key, range, bomb
        tiles[46] = 0x00ffff; tiles[47] = 0xff80c0;            // faster, heart
        for (int t = 48; t < 57; t++) tiles[t] = 0x404040;
        tiles[57] = 0xffffff;                                  // life
        // 58 tiles of 16 px fill 29 columns by 2 rows, 464 x 32. Tile i goes to column i % 29 and
        // row i / 29, so tile 30 sits at pixel (16, 16).
        BufferedImage sheet = new BufferedImage(29 * 16, 32, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 58; i++) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    sheet.setRGB(i % 29 * 16 + x, i / 29 * 16 + y, 0xff000000 | tiles[i]);
                }
            }
        }
        ImageIO.write(sheet, "png", new File(OUT, "tiles.png"));

        sheet("numbers", 5, 7, shades(0xffffff, 10));
        sheet("turret", 32, 32, shades(0xa0a0ff, 11));
        sheet("explosion", 12, 12, 0xffff00, 0xff8000, 0xff0000);
        sheet("deedee", 16, 32, shades(0xffc0e0, 12));
        sheet("flyer", 16, 16, shades(0xff00ff, 5));
        sheet("robot", 16, 16, shades(0xc0c0c0, 11));
        sheet("dextor", 16, 16, shades(0x40a0ff, 13));
        sheet("mandark", 16, 32, shades(0xa040ff, 16));
        sheet("icons", 12, 12, shades(0xffe080, 10));
        sheet("portraits", 32, 32, 0x40a0ff, 0xa040ff);
        sheet("cannonball", 6, 6, 0x000000);
        sheet("panel", 176, 16, 0x202040);
        sheet("watch", 176, 208, 0xd8d8c8);
        sheet("arrow", 10, 10, 0xffffff);
        sheet("dexter_logo", 16, 16, 0x40a0ff);
        sheet("ms_logo", 120, 60, 0x3060c0);
        sheet("splash", 176, 208, 0x204080);
        sheet("endscreen", 176, 208, 0x206020);
        // Language-bound sheets come in three copies, one for each suffix. The colour of each copy
        // is shifted by i * 0x10 in the low byte, so the copies differ.
        String[] suffixes = {"", "_es", "_ptbr"};
        for (int i = 0; i < 3; i++) {
            String s = suffixes[i];
            int tint = i * 0x10;
            sheet("brand_logo" + s, 120, 60, 0xc06030 + tint);
            sheet("anykey" + s, 80, 10, 0xe0e0e0 - tint);
            sheet("exit" + s, 40, 12, 0x00c000 + tint);
            sheet("gameover" + s, 96, 24, 0xc00000 + tint);
            sheet("next" + s, 32, 10, 0xe0e000 - tint);
            sheet("paused" + s, 96, 24, 0x0080c0 + tint);
            sheet("ready" + s, 96, 24, 0x00c080 + tint);
            sheet("skip" + s, 32, 10, 0xe08000 + tint);
        }
    }

    // ---- string tables ---------------------------------------------------------------------

    /** text/LANG.txt: lines "id text", "\n" standing for a line break; other ids are empty. */
    static void strings(String lang) throws Exception {
        List<String> table = new ArrayList<>();
        for (String line : Files.readAllLines(new File("tools/text/" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped. The id is the number before the
            // first space, so a kept line with no space stops the run with an exception.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            while (table.size() <= id) table.add("");
            // The two characters backslash and n in the file become a real line break.
            table.set(id, line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table is a short count followed by each string through writeUTF, so each text must
        // fit in 65535 encoded bytes.
        out.writeShort(table.size());
        for (String s : table) out.writeUTF(s);
        write(lang + ".bin", bytes.toByteArray());
    }

    // ---- res.pak ---------------------------------------------------------------------------

    static final String[] MUSIC = {"theme", "communicator", "bomb_explodes", "die", "monster_dies", "powerup", "finish_level", "normal_bg", "boss_bg"};

    static void pak() throws Exception {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        names.add("tiles.prop");
        data.add(tilesProp());
        // Entry order is fixed: tiles.prop, then 0.map to 11.map, then the nine tracks in MUSIC
        // order, 22 entries in all.
        for (int level = 0; level < 12; level++) {
            names.add(level + ".map");
            data.add(map(new File("tools/maps/" + level + ".txt")));
        }
        for (int i = 0; i < MUSIC.length; i++) {
            names.add(MUSIC[i] + ".mid");
            data.add(midi(i));
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // Offsets count from the first data byte after the table, not from the start of the file.
        int offset = 0;
        for (int i = 0; i < names.size(); i++) {
            t.writeUTF(names.get(i));
            t.writeInt(offset);
            // Lengths are written as shorts, so an entry over 65535 bytes keeps only the low 16
            // bits of its length.
            t.writeShort(data.get(i).length);
            offset += data.get(i).length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first short tells where the data starts: 2 bytes for itself, 2 for the entry count,
        // then the table. A 500-byte table puts the data at 504.
        out.writeShort(4 + table.size());
        out.writeShort(names.size());
        out.write(table.toByteArray());
        for (byte[] d : data) out.write(d);
        write("res.pak", bytes.toByteArray());
    }

    /** Layer 0: breakable block. Layer 1: units may enter. Layer 2: unused. */
    static byte[] tilesProp() throws Exception {
        // 61 tile numbers are described, which covers map tiles 58 to 60 as well, although
        // tiles.png draws only 0 to 57.
        int count = 61;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A header of tile count and layer count, 3, is followed by three bytes for each tile, one
        // per layer.
        out.writeShort(count);
        out.writeShort(3);
        for (int t = 0; t < count; t++) {
            // Units may enter floors 16 to 19, the open exit 21, the switch 28, items 43 to 47 and
            // the life 57. The block 0, walls 1 to 15 and the closed exit 20 stay blocked.
            boolean walk = (t >= 16 && t <= 19) || t == 21 || t == 28 || (t >= 43 && t <= 47) || t == 57;
            out.writeByte(t == 0 ? 1 : 0);
            out.writeByte(walk ? 1 : 0);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Each character maps to the entry at the same index in MAP_TILES: for example, 'E' at index 3
     * gives 20, the closed exit.
     */
    static final String MAP_CHARS = "B#%EOSdcklrbfh";
    static final int[] MAP_TILES = {0, 1, 2, 20, 21, 58, 60, 59, 43, 57, 44, 45, 46, 47};

    /**
     * A map text: rows of tile characters ('.' floor, others in MAP_CHARS; k l r b f h are items
     * hidden under blocks), a line "--", then one object a line: its type and its values.
     */
    static byte[] map(File file) throws Exception {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // A file without a "--" line gives -1 here, and subList then throws.
        int split = lines.indexOf("--");
        List<String> rows = lines.subList(0, split);
        // The width comes from the first row, so a shorter later row makes charAt throw.
        int cols = rows.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(cols);
        out.writeInt(rows.size());
        // Tiles are written column by column, x outer and y inner, one byte each.
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows.size(); y++) {
                char c = rows.get(y).charAt(x);
                int tile;
                // Column 1 gets 16, or 18 on the second-to-last row. Other columns get 19, or 17
                // on that row. In a 15-row map, (1, 13) is 18 and (5, 13) is 17.
                if (c == '.') {
                    // The floor shading that GameScreen.setFloorTile gives
                    tile = x == 1 ? (y == rows.size() - 2 ? 18 : 16) : (y == rows.size() - 2 ? 17 : 19);
                } else {
                    // A character outside MAP_CHARS gives index -1 and an out-of-bounds exception.
                    tile = MAP_TILES[MAP_CHARS.indexOf(c)];
                }
                out.writeByte(tile);
            }
        }
        out.writeInt(0);
        List<String> objects = new ArrayList<>();
        // Each non-blank line after "--" is one object, trimmed.
        for (String line : lines.subList(split + 1, lines.size())) {
            if (!line.trim().isEmpty()) objects.add(line.trim());
        }
        out.writeInt(objects.size());
        for (String object : objects) {
            String[] fields = object.split("\\s+");
            // An object is its type as one byte, then each remaining field as a UTF string. No
            // field count is written.
            out.writeByte(Integer.parseInt(fields[0]));
            for (int i = 1; i < fields.length; i++) out.writeUTF(fields[i]);
        }
        return bytes.toByteArray();
    }

    /** A short one-track MIDI file: a few notes, different for each track. */
    static byte[] midi(int track) throws Exception {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // At delta 0, a program change on channel 0 (0xC0) selects program track * 8, so each
        // track gets its own instrument number.
        events.write(new byte[] {0, (byte) 0xc0, (byte) (track * 8)});
        // Tracks 0, 7 and 8 get eight notes and the rest three.
        int notes = track == 0 || track >= 7 ? 8 : 3;
        for (int i = 0; i < notes; i++) {
            // Pitches stay between 60 and 83. For track 1, note 2 is 60 + (5 + 14) % 24 = 79.
            int note = 60 + (track * 5 + i * 7) % 24;
            // Each note starts at once with velocity 100 and ends 0x30 = 48 ticks later, half a
            // quarter note at 96 ticks each.
            events.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            events.write(new byte[] {0x30, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes the event list.
        events.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note. The
        // single MTrk chunk follows with the length of its events.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
