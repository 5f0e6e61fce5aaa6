package com.cyvonix.common.local;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A store's index on disk, as the next start loads it. */
@RunWith(HostTestRunner.class)
public class FileStoreTest {

    /** The state of the thread that writes an index, null while none does. */
    static Thread.State indexWrite() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().equals(FileStore.class.getName()) && f.getMethodName().equals("writeTable")) return t.getKey().getState();
            }
        }
        return null;
    }

    /** The store as the next start loads it from its index. */
    static FileStore reload(String name) {
        FileStore store = new FileStore(name);
        AppHost.waitFor(name + " loaded", store::isReady);
        return store;
    }

    @Test
    public void aRecordRemovedWhileTheIndexIsWrittenLeavesTheIndexLoadableAndGoesAtTheNextWrite() {
        FileStore store = FileStoreFactory.get("writes");
        AppHost.waitFor("the store", store::isReady);
        store.put("first", "one");
        store.put("gone", "two"); // the index lists it before "first"
        synchronized (FileStore.getConnectionLock()) {
            AppHost.waitFor("the index write to wait for the file lock", () -> indexWrite() == Thread.State.BLOCKED);
            store.remove("gone");
        }
        AppHost.waitFor("the index written", () -> indexWrite() == null);
        assertTrue("the index as written loads whole", reload("writes").has("first"));

        store.shutdown();
        FileStore reloaded = reload("writes");
        assertTrue(reloaded.has("first"));
        assertFalse("the removal is written", reloaded.has("gone"));
    }
}
