/*
 * Makes the game's resources in the formats that the game reads, into the folder given (run by
 * hand: java tools/MakeResources.java src/main/resources). The output is committed.
 * - data.bin, spts.bin, sound.bin: containers of a little-endian int count, that many int offsets
 *   (offset[i+1] - offset[i] is the length of entry i), then the entries back to back.
 * - The PNGs are blank placeholders of one flat colour, sized for the rectangles the game draws.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeResources {
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required; without it this throws before anything is written.
        out = new File(args[0]);
        out.mkdirs();
        // Entry order is fixed: 0 texts, 1..6 obstacles, 7..12 tile maps, 13..15 palettes.
        List<byte[]> data = new ArrayList<>();
        data.add(texts());
        for (int track = 1; track <= 6; track++) {
            data.add(obstacles(OBSTACLES[track - 1]));
        }
        // Tile maps 0..5: columns and rows cover every tile that the camera reads on their tracks.
        int[][] maps = {{219, 13}, {229, 14}, {419, 16}, {160, 16}, {40, 28}, {48, 28}};
        for (int[] m : maps) {
            // Four header bytes for columns and rows, then one byte per tile, all left at 0.
            byte[] map = new byte[4 + m[0] * m[1]];
            word(map, 0, m[0]);
            word(map, 2, m[1]);
            data.add(map);
        }
        data.add(palette(0xF36C, 0xF259, 0xFC63, 0xF942, 0xF6A4, 0xF483, 0xFDB5, 0xFA72, 0xF8CE, 0xF57B));
        data.add(palette(0xFFD2, 0xFE81, 0xFFFF));
        data.add(palette(0xFFF5, 0xFF44, 0xF4F4, 0xFFFF, 0xFAAF, 0xFFA0));
        write("data.bin", data);

        // Sprites: width, height of one frame, frame count, bank.
        int[][] sprites = {
            {40, 50, 6, 0}, {40, 50, 8, 0}, {40, 50, 8, 0}, {40, 50, 4, 0}, {40, 50, 4, 0},
            {40, 50, 6, 0}, {40, 50, 6, 0}, {40, 50, 4, 0}, {40, 50, 3, 0}, {40, 50, 2, 0},
            {40, 48, 3, 1}, {24, 16, 3, 1}, {24, 12, 3, 2}, {48, 32, 2, 2}, {44, 18, 11, 2},
            {14, 14, 6, 2}, {16, 8, 2, 2}, {32, 8, 3, 2}, {24, 72, 1, 1}
        };
        List<byte[]> spts = new ArrayList<>();
        for (int k = 0; k < sprites.length; k++) {
            // Bank 0 sprites cycle over 10 colour slots and the others over 3. The bank number
            // itself is not written.
            spts.add(sprite(k, sprites[k][0], sprites[k][1], sprites[k][2], sprites[k][3] == 0 ? 10 : 3));
        }
        write("spts.bin", spts);

        List<byte[]> sounds = new ArrayList<>();
        for (int[] notes : TONES) {
            sounds.add(tone(notes));
        }
        write("sound.bin", sounds);

        png("spel.png", 176, 208, 0xE06010);
        png("menu.png", 176, 208, 0x202A60);
        png("number.png", 132, 26, 0xF0F0F0);
        png("v.png", 256, 16, 0x8CB4D8);
        png("f.png", 256, 16, 0xB0B0B0);
        png("o1.png", 172, 123, 0x7A4A22);
        png("o2.png", 75, 48, 0x5A3A1A);
        png("v1.png", 176, 208, 0x406040);
        png("v2.png", 176, 208, 0x404060);
    }

    /**
     * Messages 1..33 of loadMessage. '#' breaks a line, '*' becomes the target score, '|' the
     * sponsor team and '%' the trick. Intro k (17..33) shows the trick icon of levelParams column
     * k - 17: 0,1 wheeling, 2..5 slide, 6 ollie 360, 7 grab, 8 flip, 9 varial flip, 10 flip 360.
     */
    static final String[] MESSAGES = {
        "Contest run!#Make *points#to win a star.",
        "Contest run!#Make *points#for the next star.",
        "Great run!#You won a#contest star.",
        "Well done!#The judges give#you a star.",
        "Nice style!#One more#contest star.",
        "You made it!#The contest star#is yours.",
        "Not enough points.#Try again!",
        "So close!#The judges want#more points.",
        "", "", "",
        "Sponsor run:#|team#wants *points#with the%",
        "|team#signs you up!#Sponsor star won.",
        "|team wants#more points.#Try again!",
        "Not this time.#Show |team#a better%",
        "So close!#|team will#watch again.",
        "Contest day!#Land an#ollie 360:#LEFT in the air.",
        "|team is#watching you.#Do a%RIGHT in the air.",
        "|team wants#to see a%Tap RIGHT#in the air.",
        "|team likes#a good%LEFT on the#ground.",
        "Ride for#|team.#Show a%LEFT while#riding.",
        "|team#wants a%UP while#riding.",
        "|team looks#for an%LEFT in#the air.",
        "Show |team#an%LEFT in#the air.",
        "|team wants#a%UP twice#in the air.",
        "Grab for#|team:#hold a%UP, UP#in the air.",
        "|team rides#rails. A%UP over#a rail.",
        "Slide for#|team:#a%RIGHT over#a rail.",
        "|team#wants a%LEFT over#a rail.",
        "On the rail for#|team:#a%DOWN over a rail.",
        "|team wants#a%with UP, LEFT#in the air.",
        "Show |team#a%with UP, RIGHT#in the air.",
        "Contest day!#Land an#ollie 360 for#the judges:#LEFT in the air."
    };

    static byte[] texts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count is a single byte, so more than 255 messages would wrap.
        b.write(MESSAGES.length);
        for (String m : MESSAGES) {
            // Each length must fit in one byte of 0..127. The empty messages give length 0.
            if (m.length() > 127) {
                throw new IllegalArgumentException("too long: " + m);
            }
            b.write(m.length());
        }
        for (String m : MESSAGES) {
            // Lengths are counted in chars, so they match the bytes only for ASCII text.
            b.write(m.getBytes("US-ASCII"));
        }
        return b.toByteArray();
    }

    /**
     * Obstacles of tracks 1..6 as x, kind, y. y is the ground height under the obstacle, from
     * setupTrack's checkpoints. Kinds 0 and 23 are ramps to ride, 20 a rail, the rest are jumped.
     * Track 4 wraps every 640, tracks 5 and 6 keep them off their ramp sections.
     */
    static final int[][][] OBSTACLES = {
        {{560, 4, 0}, {820, 16, 0}, {1080, 20, 0}, {1340, 12, 0}, {1600, 11, 0}, {1860, 17, 0},
            {2120, 5, 0}, {2380, 20, 0}, {2640, 8, 0}, {2900, 3, 0}, {3100, 12, 0}},
        {{300, 4, 16}, {600, 12, 16}, {1000, 23, 0}, {1300, 20, 16}, {1600, 3, 16}, {1900, 16, 16},
            {2280, 23, 0}, {2600, 20, 16}, {2900, 11, 16}, {3150, 8, 16}},
        {{400, 4, 16}, {750, 12, 16}, {1300, 0, 0}, {1600, 3, 0}, {1900, 20, 0}, {2150, 16, 0}, {2500, 11, 16},
            {3300, 5, 64}, {3600, 20, 64}, {3900, 17, 64}, {4200, 4, 64}, {4800, 8, 32}, {5100, 23, 32},
            {5900, 20, 0}, {6200, 12, 0}},
        {{240, 4, 0}, {400, 20, 0}, {560, 12, 0}},
        {{250, 4, 0}, {1350, 12, 0}, {1650, 20, 0}, {1950, 16, 0}, {2250, 5, 0}, {2600, 3, 0}, {3800, 11, 0},
            {4100, 20, 0}, {4400, 17, 0}, {4700, 8, 0}, {5050, 4, 0}, {6100, 3, 0}},
        {{250, 12, 0}, {1350, 4, 0}, {1650, 15, 0}, {1950, 20, 0}, {2300, 10, 0}, {2600, 16, 0}, {3800, 20, 0},
            {4100, 18, 0}, {4400, 5, 0}, {4700, 11, 0}, {5050, 3, 0}, {6150, 4, 0}}
    };

    static byte[] obstacles(int[][] table) {
        // A 2-byte count, then 6 bytes per obstacle.
        byte[] b = new byte[2 + table.length * 6];
        word(b, 0, table.length);
        for (int i = 0; i < table.length; i++) {
            // x and y are stored halved and kind plus 10: {560, 4, 0} gives 280, 14, 0. Odd values
            // lose 1.
            word(b, 2 + i * 6, table[i][0] / 2);
            word(b, 4 + i * 6, table[i][1] + 10);
            word(b, 6 + i * 6, table[i][2] / 2);
        }
        return b;
    }

    /** 32 little-endian 4444 ARGB colours, the given ones from slot 1; 0 draws nothing. */
    static byte[] palette(int... colours) {
        // 32 slots of 2 bytes. Slot 0 stays 0, and more than 31 colours overrun the array.
        byte[] b = new byte[64];
        for (int i = 0; i < colours.length; i++) {
            word(b, (i + 1) * 2, colours[i]);
        }
        return b;
    }

    /** A block of flat colour per frame, as runs: top 3 bits the length 1..7, low 5 the colour slot. */
    static byte[] sprite(int k, int w, int h, int frames, int colours) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        word(header, 0, w);
        // The height field covers the whole strip of frames: 50 * 6 = 300 for sprite 0.
        word(header, 2, h * frames);
        word(header, 4, frames);
        b.write(header, 0, 8);
        for (int f = 0; f < frames; f++) {
            // The slot shifts with sprite and frame, so neighbours differ: k 14, frame 3 with 3
            // colours gives slot 3.
            int slot = 1 + (k + f) % colours;
            // Runs of at most 7 never make a zero-length run, which would end the frame early. 40
            // * 50 = 2000 pixels give 285 runs of 7 and one of 5.
            for (int left = w * h; left > 0; left -= 7) {
                b.write(Math.min(left, 7) << 5 | slot);
            }
        }
        return b.toByteArray();
    }

    /** Notes (1 = c .. 12 = b, 0 = pause) of the 11 sounds cMIDlet.playSound indexes. */
    static final int[][] TONES = {
        {1, 5, 8, 1}, {8}, {10}, {3}, {5, 8}, {5, 8, 12}, {1, 5, 8, 12, 1}, {8, 5, 1}, {3, 5}, {5, 1}, {2, 0, 2}
    };

    /**
     * A tone in the phone's ringing-tone format: ringing-tone programming, sound, basic song with
     * no title, one pattern of a style, a tempo, a scale and the notes as eighths.
     */
    static byte[] tone(int[] notes) {
        Bits b = new Bits();
        b.put(2, 8).put(0x25, 7).put(0, 1).put(0x1D, 7).put(1, 3).put(0, 4);
        // The instruction count is notes + 3 (style, tempo, scale), in 8 bits, so at most 252
        // notes.
        b.put(1, 8).put(0, 3).put(0, 2).put(0, 4).put(notes.length + 3, 8);
        b.put(3, 3).put(1, 2);
        b.put(4, 3).put(20, 5);
        b.put(2, 3).put(2, 2);
        for (int n : notes) {
            // Note 0 is the pause, 1..12 the notes. Duration 3 is an eighth.
            b.put(1, 3).put(n, 4).put(3, 3).put(0, 2);
        }
        // Pads the last byte with zero bits, then adds a zero byte.
        b.pad().put(0, 8);
        return b.bytes.toByteArray();
    }

    static class Bits {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int acc, count;

        /**
         * Writes the low bits of value, highest first. Higher bits are dropped: put(0x25, 7)
         * writes 0100101.
         */
        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                acc = acc << 1 | (value >> i & 1);
                if (++count == 8) {
                    bytes.write(acc);
                    acc = count = 0;
                }
            }
            return this;
        }

        Bits pad() {
            return count == 0 ? this : put(0, 8 - count);
        }
    }

    /**
     * Little-endian, low 16 bits only: 0xF36C gives 0x6C, 0xF3.
     */
    static void word(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // There is one more offset than entries, and offset 0 is 0. Two entries of 5 and 3 bytes
        // give 3, 0, 5, 8, counted from the end of the table.
        int[] ints = new int[entries.size() + 2];
        ints[0] = entries.size() + 1;
        for (int i = 0; i < entries.size(); i++) {
            ints[i + 2] = ints[i + 1] + entries.get(i).length;
        }
        for (int v : ints) {
            b.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        // An existing file is overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            b.writeTo(f);
        }
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the placeholders are fully opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(out, name));
    }
}
