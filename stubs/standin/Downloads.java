// Part of the server stand-in (see StandInServer): the download host's files, e.g. the app
// package the version check names, served under /files/ like the uploads.
package standin;

public final class Downloads {
    private Downloads() {
    }

    /** Stores a file that the stand-in then serves under /files/NAME, and returns that path. */
    public static String seedFile(StandInServer s, String name, byte[] bytes) {
        synchronized (s.store) {
            s.store.files.put("files/" + name, bytes);
        }
        return "/files/" + name;
    }
}
