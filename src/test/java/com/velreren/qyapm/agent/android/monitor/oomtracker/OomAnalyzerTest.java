/*
 * Feeds heap dumps to OomAnalyzer and reads the QoS records it posts to a local QosServer. One
 * dump comes from this JVM, with a large array reachable from a static field. The others are small
 * HPROF files built byte by byte, to test the share threshold, class grouping, an empty heap and
 * an unreadable path. Records are expected to take pchv and pname from the first two
 * underscore-separated parts of the file name, so main_oom_1_2 gives main and oom.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.velreren.qyapm.agent.android.monitor.QosMonitor;
import com.velreren.qyapm.agent.android.monitor.QosServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OomAnalyzerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static, so the array is reachable from a class root and its path in the dump is expected to
     * run hoard -> Hoard.data -> byte[].
     */
    static Hoard hoard;

    static class Hoard {
        byte[] data;
    }

    /**
     * Collects the first record of every posted body, then checks that the analyzer removed the
     * dump file in every case.
     */
    private static List<JSONObject> analyze(File dump) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        try (QosServer server = new QosServer()) {
            OomAnalyzer.getInstance().analyze(dump);
            for (String body : server.bodies) {
                records.add(new JSONArray(body.substring(4)).getJSONObject(0));
            }
        }
        assertFalse(dump.exists());
        return records;
    }

    @Test
    public void dumpOfThisJvmReportsTheLargeObjectWithItsPath() throws Exception {
        // Collecting first makes totalMemory minus freeMemory close to the live heap, so an array
        // of that size is about half of what gets dumped, far above any share threshold.
        System.gc();
        Runtime rt = Runtime.getRuntime();
        hoard = new Hoard();
        hoard.data = new byte[(int) (rt.totalMemory() - rt.freeMemory())];
        File hprof = new File(tmp.getRoot(), "heap.hprof");
        // true dumps only live objects, so garbage does not inflate the total the shares are taken
        // from.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), true);
        File dump = new File(tmp.getRoot(), "main_oom_1_2");
        assertTrue(hprof.renameTo(dump));
        int size = hoard.data.length;
        // Cleared once the dump exists; its length was kept for the tsize check.
        hoard = null;

        List<JSONObject> records = analyze(dump);
        JSONObject found = null;
        for (JSONObject record : records) {
            assertEquals(QosMonitor.RESULT_FOUND, record.getString("tstat"));
            // Every record is expected to carry the total record count in tcnt.
            assertEquals(records.size(), record.getInt("tcnt"));
            // A HotSpot dump names classes with slashes.
            String path = "OomAnalyzerTest.hoard -> " + Hoard.class.getName().replace('.', '/') + ".data -> byte[]";
            if (record.getString("tlog").endsWith(path)) {
                found = record;
            }
        }
        assertTrue(found != null);
        assertEquals("main", found.getString("pchv"));
        assertEquals("oom", found.getString("pname"));
        assertTrue(found.getLong("tsize") >= size);
    }

    /** An HPROF file whose GC roots hold byte arrays of the given lengths (0x23 records). */
    private File hprofOfByteArrays(String name, int... lengths) throws Exception {
        return hprofOfArrays(name, new int[0], lengths);
    }

    /** As hprofOfByteArrays, then int arrays of the given lengths. */
    private File hprofOfArrays(String name, int[] intLengths, int... lengths) throws Exception {
        // The heap body is built first so its length is known for the record header written
        // afterwards.
        ByteArrayOutputStream heap = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(heap);
        // Each object is a root record followed by the array it roots, both with id i + 1, so ids
        // start at 1; byte arrays come first, then int arrays.
        for (int i = 0; i < lengths.length + intLengths.length; i++) {
            boolean bytes = i < lengths.length;
            int length = bytes ? lengths[i] : intLengths[i - lengths.length];
            body.writeByte(0xFF); // ROOT_UNKNOWN
            body.writeInt(i + 1);
            body.writeByte(0x23); // PRIMITIVE_ARRAY_DUMP: id, stack serial, length, type (byte 8, int 10)
            body.writeInt(i + 1);
            body.writeInt(0);
            body.writeInt(length);
            body.writeByte(bytes ? 8 : 10);
            // Contents are zeros, length bytes for a byte array and four per element for an int
            // array.
            body.write(new byte[bytes ? length : length * 4]);
        }
        File file = new File(tmp.getRoot(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The version string with its NUL, identifier size 4 to match the writeInt ids, then a
            // zero 8-byte timestamp.
            out.writeBytes("JAVA PROFILE 1.0.3\0");
            out.writeInt(4);
            out.writeLong(0);
            // With no arrays the file ends after the header and has no heap record.
            if (heap.size() > 0) {
                out.writeByte(0x0C); // HEAP_DUMP
                out.writeInt(0);
                out.writeInt(heap.size());
                heap.writeTo(out);
            }
        }
        return file;
    }

    @Test
    public void objectsAboveFifteenPercentOfTheHeapAreReported() throws Exception {
        // 16 + 15 + 69 = 100, so 15% is 15. Only 16 and 69 are reported, which shows the cut is
        // strictly above 15%.
        List<JSONObject> records = analyze(hprofOfByteArrays("main_tagA_1_2", 16, 15, 69));

        assertEquals(2, records.size());
        List<Long> sizes = new ArrayList<>();
        for (JSONObject record : records) {
            assertEquals(QosMonitor.RESULT_FOUND, record.getString("tstat"));
            assertEquals("GC root UNKNOWN -> byte[]", record.getString("tlog"));
            sizes.add(record.getLong("tsize"));
        }
        assertTrue(sizes.toString(), sizes.contains(16L) && sizes.contains(69L));
    }

    @Test
    public void aClassGroupHeldByGcRootsIsReportedWithAChainToItsOwnObjects() throws Exception {
        // byte[60] alone is above 15% of 108; the four int[3] (12 bytes each) are only as a group.
        List<JSONObject> records = analyze(hprofOfArrays("main_tagA_1_2", new int[]{3, 3, 3, 3}, 60));

        assertEquals(2, records.size());
        List<String> chains = new ArrayList<>();
        for (JSONObject record : records) {
            chains.add(record.getLong("tsize") + " " + record.getString("tlog"));
        }
        // The four int[3] are expected as one record of 4 × 12 = 48 bytes, its chain ending at one
        // of its own int[] objects.
        assertTrue(chains.toString(), chains.contains("60 GC root UNKNOWN -> byte[]") && chains.contains("48 GC root UNKNOWN -> int[]"));
    }

    @Test
    public void emptyHeapGivesOneEmptyRecord() throws Exception {
        List<JSONObject> records = analyze(hprofOfByteArrays("main_tagA_1_2"));

        // A header-only file gives one RESULT_EMPTY record with tcnt 0, still taking pname from
        // the name.
        assertEquals(1, records.size());
        assertEquals(QosMonitor.RESULT_EMPTY, records.get(0).getString("tstat"));
        assertEquals(0, records.get(0).getInt("tcnt"));
        assertEquals("tagA", records.get(0).getString("pname"));
    }

    @Test
    public void unreadableFileGivesOneErrorRecord() throws Exception {
        // No file has this name, so reading fails. The single record has RESULT_ERROR, pname
        // unknown, tsize 0 and an exception name in terror.
        List<JSONObject> records = analyze(new File(tmp.getRoot(), "missing"));

        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(QosMonitor.RESULT_ERROR, record.getString("tstat"));
        assertEquals("unknown", record.getString("pname"));
        assertEquals(0, record.getLong("tsize"));
        assertTrue(record.getString("terror").contains("Exception"));
    }
}
