/*
 * Launcher for trying the client: starts the content-server stand-in (ContentServer) on this machine,
 * then MicroEmulator's window with the client's MIDlet. Closing the window ends both.
 */
package stubserver;

import java.io.File;

public class Run {
    public static final int PORT = 18080;

    public static void main(String[] args) throws Exception {
        ContentServer.start(PORT);
        String[] emulatorArgs = new String[args.length + 1];
        System.arraycopy(args, 0, emulatorArgs, 0, args.length);
        emulatorArgs[args.length] = midletClass();
        org.microemu.app.Main.main(emulatorArgs);
    }

    /** The class name of the MIDlet the build compiled (the one class under a midlet folder). */
    public static String midletClass() {
        File root = new File(Run.class.getResource("/system.txt").getPath()).getParentFile();
        return find(root, root);
    }

    private static String find(File root, File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String path = files[i].getPath();
            if (files[i].isDirectory()) {
                String found = find(root, files[i]);
                if (found != null) {
                    return found;
                }
            } else if (path.endsWith("MIDlet.class") && files[i].getParentFile().getName().equals("midlet")) {
                return path.substring(root.getPath().length() + 1, path.length() - 6).replace(File.separatorChar, '.');
            }
        }
        return null;
    }
}
