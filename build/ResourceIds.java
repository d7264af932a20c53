/*
 * Build step run after Debian's aapt: that aapt always gives the type "attr" the first type id,
 * while R.java numbers drawables 0x7f01 and styles 0x7f02, as a table with no attributes has them.
 * This moves the empty attr type to the end of the resource APK's table and renumbers the other
 * types and every reference to them in resources.arsc and AndroidManifest.xml.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResourceIds {
    static int[] map = new int[256];

    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            java.util.LinkedHashMap<String, byte[]> entries = new java.util.LinkedHashMap<>();
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
            renumber(ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN));
            for (String name : entries.keySet()) {
                byte[] data = entries.get(name);
                if (name.equals("resources.arsc") || name.equals("AndroidManifest.xml")) references(data);
                ZipEntry entry = new ZipEntry(name);
                if (name.equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
    }

    /** Reorders the app package's type names so that attr comes last and sets each chunk's id. */
    static void renumber(ByteBuffer table) {
        for (int i = 0; i < 256; i++) map[i] = i;
        int at = table.getShort(2);
        while (at < table.limit() && table.getShort(at) != 0x0200) at += table.getInt(at + 4);
        int pool = at + table.getInt(at + 268);
        int count = table.getInt(pool + 8);
        int offsets = pool + table.getShort(pool + 2);
        int[] old = new int[count];
        for (int i = 0; i < count; i++) old[i] = table.getInt(offsets + 4 * i);
        int next = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < count; i++) {
                if ((i == 0) == (pass == 1)) {
                    map[i + 1] = next + 1;
                    table.putInt(offsets + 4 * next++, old[i]);
                }
            }
        }
        for (int chunk = at + table.getShort(at + 2); chunk < at + table.getInt(at + 4); chunk += table.getInt(chunk + 4)) {
            int type = table.getShort(chunk);
            if (type == 0x0201 || type == 0x0202) table.put(chunk + 8, (byte) map[table.get(chunk + 8) & 0xFF]);
        }
    }

    /** Renumbers every reference value (size 8, type 1) into the app package. */
    static void references(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 8 <= data.length; i += 4) {
            if (buffer.getShort(i) == 8 && data[i + 3] == 1 && data[i + 7] == 0x7f) {
                data[i + 6] = (byte) map[data[i + 6] & 0xFF];
            }
        }
    }
}
