/*
 * Stand-in for the DiagnosticsService of the infrastructure app (com.garrobex.infrastructure),
 * the "diagnostics" system service of the ddt library. Not part of the keyboard: tests register
 * it with Robolectric (by bind or by ServiceManager name).
 */
package com.garrobex.ddt.diagnostics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.garrobex.ddt.IDiagnosticService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps diagnostics events by euid: their commands, log lines and attachment files (in its own
 * own folder, one subfolder per euid), and a configuration map served through admin().
 */
public class DiagnosticsService extends Service {

    /** One diagnostics event. */
    public static class Event {
        public final int source;
        public final int[] details;
        public final String creatorId;
        public final String guid = UUID.randomUUID().toString();
        public final List<String> commands = new ArrayList<>();
        public final List<String> logs = new ArrayList<>();

        Event(int source, int[] details, String creatorId) {
            this.source = source;
            this.details = details;
            this.creatorId = creatorId;
        }
    }

    public final Map<Long, Event> events = new ConcurrentHashMap<>();
    private final Map<String, String> configuration = new LinkedHashMap<>();
    private long lastEuid;

    private final IDiagnosticService.Stub binder = new IDiagnosticService.Stub() {
        @Override
        public synchronized long send(int source, int id0, int id1, int id2, int id3, String creatorId, String json) {
            Event event = new Event(source, new int[] {id0, id1, id2, id3}, creatorId);
            if (json != null) {
                event.commands.add(json);
            }
            events.put(++lastEuid, event);
            return lastEuid;
        }

        @Override
        public int append(long euid, String command) {
            Event event = events.get(euid);
            if (event == null) {
                return -1;
            }
            event.commands.add(command);
            return event.commands.size();
        }

        @Override
        public int append_log(long euid, int level, String log) {
            Event event = events.get(euid);
            if (event == null) {
                return -1;
            }
            event.logs.add(level + " " + log);
            return event.logs.size();
        }

        @Override
        public ParcelFileDescriptor open(long euid, String name, String mimeType) {
            if (!events.containsKey(euid)) {
                return null;
            }
            try {
                return ParcelFileDescriptor.open(attachment(euid, name), ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public int send_file(long euid, ParcelFileDescriptor pfd, String name, long length) {
            if (!events.containsKey(euid)) {
                return -1;
            }
            int total = 0;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                 FileOutputStream out = new FileOutputStream(attachment(euid, name))) {
                byte[] buffer = new byte[4096];
                for (int n; total < length && (n = in.read(buffer)) != -1; total += n) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                return -1;
            }
            return total;
        }

        @Override
        public String get_guid(long euid) {
            Event event = events.get(euid);
            return event == null ? null : event.guid;
        }

        @Override
        public String get_sysvars() {
            return reply(0, "");
        }

        @Override
        public synchronized String admin(String cmd) {
            if (cmd.equals("configure")) {
                return reply(0, "");
            }
            if (cmd.startsWith("configure_set ")) {
                try {
                    JSONArray entries = new JSONObject(cmd.substring(14)).getJSONArray("configuration");
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        configuration.put(entry.getString("name"), entry.optString("value", ""));
                    }
                    return reply(0, "");
                } catch (JSONException e) {
                    return reply(-1, e.getMessage());
                }
            }
            return reply(-1, "unknown command: " + cmd);
        }

        @Override
        public int diagnosticsEnabled() {
            return 1;
        }
    };

    /** The file of an attachment: <its own folder>/<euid>/<name>. */
    public File attachment(long euid, String name) {
        File dir = new File(getDir("diagnostics", MODE_PRIVATE), Long.toString(euid));
        dir.mkdirs();
        return new File(dir, name);
    }

    /** {"ret_code":[{"code":c,"message":m}],"configuration":[{"name":k,"value":v},...]} */
    private String reply(int code, String message) {
        try {
            JSONArray config = new JSONArray();
            for (Map.Entry<String, String> e : configuration.entrySet()) {
                config.put(new JSONObject().put("name", e.getKey()).put("value", e.getValue()));
            }
            JSONObject ret = new JSONObject().put("code", code).put("message", message);
            return new JSONObject().put("ret_code", new JSONArray().put(ret))
                    .put("configuration", config).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
