/*
 * Stores the whole configuration tree as a sorted map from full keys "node/path/sheet.key" to
 * value lists, backed by one text file. Every access goes through tree(), which loads or reloads
 * the file when the configured file changes. Reads select keys by string prefix on the sorted map.
 * Writes change the map, rewrite the whole file under the object's lock, then notify listeners
 * after the lock is released.
 */
package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.tc.logging.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The configuration storage of the lightweight server: the whole tree in one text file, the one
 * the system property saml2.cfg.file names (see CfgUtils.getCfgFile). Each line is
 * "node/path/sheet.key = value"; a key on several lines is a list, in the order of the lines;
 * blank lines and lines starting with "#" are skipped. The file is read on first use and again
 * when the property names another file; a write rewrites it sorted, without comments. A missing
 * file is an empty tree.
 */
public class SAML2CfgFileStorageAdapter implements SAML2CfgStorage {
    private static final Location LOCATION = Location.getLocation(SAML2CfgFileStorageAdapter.class);

    /**
     * Guarded by this object's lock; notifyListeners iterates over a copy.
     */
    private final List<StorageChangedListener> listeners = new ArrayList<StorageChangedListener>();
    /**
     * Null until tree() first runs; the TreeMap order is what lets below() find a node's keys as
     * one contiguous range.
     */
    private TreeMap<String, List<String>> entries;
    /**
     * The file entries was read from; save() writes back to it.
     */
    private File loadedFile;

    public synchronized Map<String, List<String>> getProperties(String nodePath, String propertySheetName) throws CfgStorageException {
        String prefix = nodePath + "/" + propertySheetName + ".";
        Map<String, List<String>> result = new TreeMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : below(prefix).entrySet()) {
            String key = entry.getKey().substring(prefix.length());
            // Example: node "a", sheet "cfg" gives prefix "a/cfg."; "a/cfg.url" yields "url",
            // while "a/cfg.x/y/cfg.z" belongs to a sub-node and is skipped.
            if (key.indexOf('/') < 0) {
                // Copies the list so callers cannot change the stored values.
                result.put(key, new ArrayList<String>(entry.getValue()));
            }
        }
        return result;
    }

    public synchronized List<String> getSubNodeNames(String nodePath) throws CfgStorageException {
        String prefix = nodePath + "/";
        Set<String> names = new LinkedHashSet<String>();
        for (String key : below(prefix).keySet()) {
            // Example: prefix "a/" and key "a/b/cfg.x" give "b"; "a/cfg.x" has no later slash, so
            // end is -1 and the key is skipped as a sheet of "a" itself.
            int end = key.indexOf('/', prefix.length());
            if (end > prefix.length()) {
                // Keys arrive sorted and the LinkedHashSet keeps first-seen order, so the names
                // come out sorted with no duplicates.
                names.add(key.substring(prefix.length(), end));
            }
        }
        return new ArrayList<String>(names);
    }

    public void write(String nodePath, String propertySheetName, CfgPropertySetter propertySetter) throws CfgStorageException {
        String path = nodePath + "/" + propertySheetName;
        synchronized (this) {
            TreeMap<String, List<String>> tree = tree();
            for (Map.Entry<String, List<String>> property : propertySetter.getProperties().entrySet()) {
                // An empty list deletes the key, since a key with no lines cannot be stored in the
                // file.
                if (property.getValue().isEmpty()) {
                    tree.remove(path + "." + property.getKey());
                } else {
                    tree.put(path + "." + property.getKey(), new ArrayList<String>(property.getValue()));
                }
            }
            save();
        }
        // Listeners are called after the lock is released, once the file has been saved.
        notifyListeners(path);
    }

    public void deleteNode(String nodePath) throws CfgStorageException {
        synchronized (this) {
            // Clearing the subMap view removes those keys from the backing tree: the node's own
            // sheets and every sub-node.
            below(nodePath + "/").clear();
            save();
        }
        notifyListeners(nodePath);
    }

    public synchronized void registerStorageChangedListener(StorageChangedListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterStorageChangedListener(StorageChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners outside the lock, so that a listener may read the storage.
     */
    private void notifyListeners(String path) {
        List<StorageChangedListener> current;
        synchronized (this) {
            current = new ArrayList<StorageChangedListener>(listeners);
        }
        CfgChangeEvent event = new CfgChangeEvent(path, null);
        for (StorageChangedListener listener : current) {
            listener.storageChanged(event);
        }
    }

    private SortedMap<String, List<String>> below(String prefix) throws CfgStorageException {
        // The upper bound places every key that starts with the prefix inside the range.
        return tree().subMap(prefix, prefix + Character.MAX_VALUE);
    }

    private TreeMap<String, List<String>> tree() throws CfgStorageException {
        File file = CfgUtils.getCfgFile();
        // A reload discards in-memory state, which only ever matches the last saved file.
        if (!file.equals(loadedFile)) {
            TreeMap<String, List<String>> loaded = new TreeMap<String, List<String>>();
            if (file.exists()) {
                try {
                    int number = 0;
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        // Counts skipped lines as well, so the error message names the real line
                        // in the file.
                        number++;
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        int separator = line.indexOf('=');
                        // -1 means no "=", and 0 means an empty key.
                        if (separator < 1) {
                            throw new CfgStorageException("Line " + number + " of " + file + " is not \"key = value\": " + line);
                        }
                        String key = line.substring(0, separator).trim();
                        // A repeated key appends to its list, which is how multi-valued properties
                        // are read.
                        if (!loaded.containsKey(key)) {
                            loaded.put(key, new ArrayList<String>());
                        }
                        loaded.get(key).add(line.substring(separator + 1).trim());
                    }
                } catch (IOException e) {
                    throw new CfgStorageException("Could not read the SAML2 configuration file " + file, e);
                }
            }
            LOCATION.infoT("SAML2 configuration read from {0}", new Object[] { file });
            // Assigned only after the whole file has parsed, so a bad line leaves the previous
            // tree and file in place and the next call tries again.
            entries = loaded;
            loadedFile = file;
        }
        return entries;
    }

    private void save() throws CfgStorageException {
        // The header is the only comment that survives a save; comments in the file are lost on
        // every write.
        StringBuilder text = new StringBuilder("# SAML2 configuration: \"node/path/sheet.key = value\"; a key on several lines is a list\n");
        for (Map.Entry<String, List<String>> entry : entries.entrySet()) {
            for (String value : entry.getValue()) {
                // A list is written as one line per value, in order, which the loader reads back
                // as the same list.
                text.append(entry.getKey()).append(" = ").append(value).append('\n');
            }
        }
        try {
            Files.write(loadedFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CfgStorageException("Could not write the SAML2 configuration file " + loadedFile, e);
        }
    }
}
