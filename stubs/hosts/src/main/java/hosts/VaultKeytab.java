package hosts;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Part of the Vault stand-in (the kerberos database plugin's creds): writes an MIT keytab (format 0x0502)
 * for one principal with fresh random keys, as "ktadd -randkey" would (aes256-cts-hmac-sha1-96 and aes128-cts-hmac-sha1-96).
 */
public final class VaultKeytab {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Only these two enctypes are written, with no way to choose others, whereas kadmin's ktadd
     * without -e uses the realm's configured supported enctypes.
     */
    private static final int[][] ENCTYPES = {{18, 32}, {17, 16}};

    private VaultKeytab() {
    }

    /** principal like "name/instance@REALM". */
    public static byte[] build(String principal, int kvno) throws IOException {
        int at = principal.lastIndexOf('@');
        String realm = principal.substring(at + 1);
        String[] components = principal.substring(0, at).split("/");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(0x0502);
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        for (int[] enctype : ENCTYPES) {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream e = new DataOutputStream(entry);
            e.writeShort(components.length);
            counted(e, realm.getBytes(StandardCharsets.UTF_8));
            for (String c : components) {
                counted(e, c.getBytes(StandardCharsets.UTF_8));
            }
            e.writeInt(1);              // KRB5_NT_PRINCIPAL
            e.writeInt(timestamp);
            e.writeByte(kvno & 0xff);
            e.writeShort(enctype[0]);
            byte[] key = new byte[enctype[1]];
            RANDOM.nextBytes(key);
            counted(e, key);
            e.writeInt(kvno);
            out.writeInt(entry.size());
            out.write(entry.toByteArray());
        }
        return file.toByteArray();
    }

    private static void counted(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
