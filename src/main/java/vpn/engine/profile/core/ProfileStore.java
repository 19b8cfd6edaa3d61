/*
 * Singleton holding a name-to-VpnProfile map that is loaded from a private file once and rewritten
 * whole after every change. getInstance keys the singleton on the application context, so every
 * Context of the app shares one store. Changes go through saveProfile and selectProfile under the
 * store's lock. selectProfile stores an existing profile a second time under the key "vpn", and
 * stopVpn only asks the engine service to stop.
 */
package vpn.engine.profile.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ui.listeners.VpnProfile;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The saved VPN profiles by name, kept in a file of the app
 */
public class ProfileStore {

    private static final String FILE_NAME = "profiles.ser";

    private static ProfileStore instance;

    private final Context context;
    private final HashMap<String, VpnProfile> profiles;

    private ProfileStore(final Context c) {
        context = c;
        profiles = load(c);
    }

    /**
     * @return the store of this application, which loads the saved profiles when first asked for
     */
    public static synchronized ProfileStore getInstance(Context c) {
        Context app = c.getApplicationContext();
        // A different application context makes a fresh store, which reloads from the file.
        if (instance == null || instance.context != app)
            instance = new ProfileStore(app);
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, VpnProfile> load(Context c) {
        // A missing, unreadable or incompatible file gives an empty map, and the next save
        // overwrites the file with it.
        try (ObjectInputStream in = new ObjectInputStream(c.openFileInput(FILE_NAME))) {
            return (HashMap<String, VpnProfile>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // none saved yet
            return new HashMap<String, VpnProfile>();
        }
    }

    private void save() {
        // MODE_PRIVATE replaces the file, so each save writes the whole map again.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            out.writeObject(profiles);
        } catch (IOException e) {
            // The map keeps the change in memory even when the write fails.
            Log.e("ProfileStore", "profiles not saved", e);
        }
    }

    /**
     * @return the profile of that name, or null
     */
    public synchronized VpnProfile getProfile(String name) {
        return profiles.get(name);
    }

    public synchronized void saveProfile(VpnProfile profile) {
        // An existing profile of the same name is replaced.
        profiles.put(profile.mName, profile);
        save();
    }

    /**
     * Stops the VPN engine's service
     */
    public static void stopVpn(Context c) {
        c.stopService(new Intent(c, OpenVPNService.class));
    }

    /**
     * Makes the profile with that UUID the one that getProfile("vpn") returns; an unknown UUID
     * changes nothing
     */
    public static void selectProfile(Context c, String uuid) {
        ProfileStore store = getInstance(c);
        // Locks the same monitor as the synchronized methods, because profiles is used directly
        // here.
        synchronized (store) {
            for (VpnProfile profile : store.profiles.values())
                if (profile.mUuid.toString().equals(uuid)) {
                    // Java serialization writes a shared object once, so after a reload the "vpn"
                    // key and the profile's own name still point to one object.
                    store.profiles.put("vpn", profile);
                    store.save();
                    // Returning right after the put is required: the put may add the "vpn" key,
                    // and going on iterating over values would then throw
                    // ConcurrentModificationException.
                    return;
                }
        }
    }
}
