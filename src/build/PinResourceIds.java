/*
 * Build step: aapt always keeps type id 1 for attr, while R.java gives drawables 0x7f01 and
 * strings 0x7f02. The app has no attrs, so this moves every type of the packaged resources.arsc
 * down by one (dropping the empty attr name from the type pool) and every app reference in the
 * compiled manifest with it, so the ids in the package are the ones R.java holds.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PinResourceIds {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream z = new ZipOutputStream(out)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                if (e.getName().equals("AndroidManifest.xml")) references(data);
                ZipEntry n = new ZipEntry(e.getName());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                z.putNextEntry(n);
                z.write(data);
                z.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
    }

    static byte[] table(byte[] arsc) {
        ByteBuffer in = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int pkg = in.getShort(2) + in.getInt(in.getShort(2) + 4);
        int types = pkg + in.getInt(pkg + 268);
        int keys = pkg + in.getInt(pkg + 276);
        if (in.getShort(types) != 1 || keys != types + in.getInt(types + 4)) {
            throw new IllegalStateException("type pool");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The type pool loses its first offset ("attr"); the string data, addressed from
        // stringsStart, moves up with it. The empty attr typeSpec chunk is left out.
        out.write(arsc, 0, types + 28);
        out.write(arsc, types + 32, keys - types - 32);
        for (int at = keys; at < arsc.length; at += in.getInt(at + 4)) {
            int type = in.getShort(at);
            if (type == 0x0202 && arsc[at + 8] == 1) {
                if (in.getInt(at + 12) != 0) throw new IllegalStateException("attrs");
                continue;
            }
            if (type == 0x0201 || type == 0x0202) arsc[at + 8]--;
            out.write(arsc, at, in.getInt(at + 4));
        }
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int removed = arsc.length - b.capacity();
        b.putInt(4, b.capacity());
        b.putInt(pkg + 4, in.getInt(pkg + 4) - removed);
        b.putInt(pkg + 272, Math.max(0, in.getInt(pkg + 272) - 1));
        b.putInt(pkg + 276, in.getInt(pkg + 276) - 4);
        b.putInt(types + 4, in.getInt(types + 4) - 4);
        b.putInt(types + 8, in.getInt(types + 8) - 1);
        b.putInt(types + 20, in.getInt(types + 20) - 4);
        return b.array();
    }

    static void references(byte[] xml) {
        // Res_value {size 8, res0 0, dataType 1 (reference), data 0x7fTTEEEE}.
        for (int i = 0; i + 8 <= xml.length; i += 4) {
            if (xml[i] == 8 && xml[i + 1] == 0 && xml[i + 2] == 0 && xml[i + 3] == 1
                    && xml[i + 7] == 0x7f) xml[i + 6]--;
        }
    }
}
