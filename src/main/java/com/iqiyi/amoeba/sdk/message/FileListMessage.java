/*
 * Peer message of type 7 carrying a list of ShareItem descriptions after the common header. On
 * write, the client ids of all items are reduced to their longest common prefix, which is sent
 * once, and each item sends only its remaining suffix; on read, the prefix is put back in front of
 * each suffix. The item count is bounded by checkLength before any item is read, and field order
 * in readFiles and writeFields must match exactly.
 */
package com.iqiyi.amoeba.sdk.message;

import com.iqiyi.amoeba.sdk.device.ShareItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileListMessage extends PeerMessage {

    public List<ShareItem> files = new ArrayList<ShareItem>();

    public FileListMessage(String clientId) {
        super((short) 7);
        this.clientId = clientId;
    }

    public FileListMessage(byte[] data) {
        super((short) 7);
        parseBytes(data);
    }

    /**
     * Scans index by index until some string ends or differs there; e.g. "abc12" and "abc34" give
     * "abc", and identical strings give the whole string. Needs at least one element.
     */
    public static String commonPrefix(String[] strs) {
        int i = 0;
        do {
            if(!isPrefixAt(strs, i)) {
                return strs[0].substring(0, i);
            }

            i++;
        } while(true);

    }

    private static boolean isPrefixAt(String[] strs, int i) {
        String firstStr = strs[0];
        for(String str : strs) {
            if(str.length() <= i || str.charAt(i) != firstStr.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void readFiles(DataInputStream in) throws IOException {
        String prefix = readString(in);
        int count = in.readInt();
        checkLength(count);
        for(int i = 0; i < count; i++) {
            ShareItem file = new ShareItem();
            file.resourceId = readString(in);
            file.listId = readString(in);
            file.displayName = readString(in);
            file.pathName = readString(in);
            file.length = in.readLong();
            // Restores the full id; with prefix "abc" and suffix "12" the item gets "abc12".
            file.clientId = prefix + readString(in);
            files.add(file);
        }
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        readFiles(in);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        super.writeFields(out);

        // client ids are sent once as a shared prefix plus per-file suffixes
        String prefix = "";
        // An empty list keeps the prefix empty and avoids calling commonPrefix, which would index
        // strs[0] of an empty array.
        if(files.size() > 0) {
            String[] ids = new String[files.size()];
            for(int i = 0; i < files.size(); i++) {
                ids[i] = files.get(i).clientId;
            }
            prefix = commonPrefix(ids);
        }

        writeString(prefix, out);
        out.writeInt(files.size());
        Iterator<ShareItem> it = files.iterator();
        while(it.hasNext()) {
            ShareItem si = it.next();
            writeString(si.resourceId, out);
            writeString(si.listId, out);
            writeString(si.displayName, out);
            writeString(si.pathName, out);
            out.writeLong(si.length);
            // Sends only the part after the shared prefix; readFiles rebuilds it.
            writeString(si.clientId.substring(prefix.length()), out);
        }
    }

}
