/*
 * Static helpers for a device: they run shell commands, set Android system properties that name a
 * launcher and a keep-alive activity, install and uninstall APKs through PackageInstaller, and
 * copy a boot logo chosen by rotation. The shell helpers differ. retRootCommandResult and
 * retRootCommand write the command into an sh process. exe_cmd starts the command directly, and
 * execRootCmdSilent writes it into su and returns the exit code. Every property setter goes
 * through setSystemProperty, so failures come back as false rather than exceptions. The platform
 * flags are computed during class initialisation, so the first use of Util starts five shell
 * processes.
 */
package com.android.api.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class Util {
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_ETH = 2;
    public static final int NETWORK_TYPE_4G = 3;

    public static final int NETWORK_MODE_DHCP = 1;
    public static final int NETWORK_MODE_STATIC_IP = 2;

    private static final String TAG = "Util";

    // System properties
    private static final String PROP_FAKE_LAUNCHER = "persist.fake.launcher.name";
    private static final String PROP_KEEP_ALIVE = "persist.keep.alive.name";

    public static String[] boardName = {"emb2510", "3530", "3531", "3533", "3550", "3500Q", "3501Q", "7500Q", "7532", "2500DL"};
    /**
     * Each flag runs its own getprop through retRootCommandResult. Output lines are joined without
     * separators, so only an exact single-line value matches, and a failed shell gives "" and
     * therefore false.
     */
    public static Boolean isRK3288 = "rk3288".equals(retRootCommandResult("getprop ro.board.platform"));
    public static Boolean isRK3399 = "rk3399".equals(retRootCommandResult("getprop ro.board.platform"));
    public static Boolean isRK3399Pro = "rk3399pro".equals(retRootCommandResult("getprop ro.board.platform"));
    public static Boolean isIMX6 = "imx6".equals(retRootCommandResult("getprop ro.board.platform"));
    public static Boolean isIMX8 = "imx8".equals(retRootCommandResult("getprop ro.board.platform"));

    /**
     * Reads raw characters in 1024-char chunks with the platform default charset, so line endings
     * are kept. A missing or unreadable file throws IOException to the caller.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * The command goes in on stdin, followed by exit, so the shell ends and readLine reaches end
     * of stream. Only stdout is read, and lines are joined with no separator: output "a\nb"
     * returns "ab". Any exception returns "", so a failure looks the same as empty output.
     */
    public static String retRootCommandResult(String strCmd){
        try{
            Process process= Runtime.getRuntime().exec("sh");
            OutputStream outputStream=process.getOutputStream();
            DataOutputStream dataOutputStream=new DataOutputStream(outputStream);
            dataOutputStream.writeBytes(strCmd+"\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            BufferedReader bufferReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer strResult=new StringBuffer();
            String line = null;
            while((line=bufferReader.readLine())!=null){
                strResult.append(line);
            }
            // Waiting happens after stdout is drained, so the child never waits on a full pipe
            // while this thread waits on the child.
            process.waitFor();
            outputStream.close();
            return strResult.toString();
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns 0 as soon as the command has been written and the stream closed. It neither waits
     * for the shell nor checks its exit code. -1 means only that starting sh or writing to it
     * threw.
     */
    public static int retRootCommand(String strCmd){
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(strCmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * SystemProperties is reached by reflection. A null value is stored as "", which is what the
     * clear methods use. Any exception from the lookup or the set call is logged and turned into
     * false.
     */
    private static boolean setSystemProperty(String key, String value) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method setMethod = systemPropertiesClass.getMethod("set", String.class, String.class);
            setMethod.invoke(null, key, value == null ? "" : value);

            Log.d(TAG, "setprop " + key + "=" + value);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setSystemProperty failed: " + key + "=" + value, e);
            return false;
        }
    }

    /**
     * Set fake launcher package.
     */
    public static boolean setFakeLauncherPackage(String packageName) {
        // Whitespace-only names are rejected, and the stored value is trimmed, so " com.x " is
        // stored as "com.x".
        if (packageName == null || packageName.trim().isEmpty()) {
            Log.e(TAG, "setFakeLauncherPackage failed: packageName is empty");
            return false;
        }

        return setSystemProperty(PROP_FAKE_LAUNCHER, packageName.trim());
    }

    /**
     * Clear fake launcher package property.
     *
     * Example:
     * setprop persist.fake.launcher.name ""
     */
    public static boolean clearFakeLauncherPackage() {
        return setSystemProperty(PROP_FAKE_LAUNCHER, "");
    }

    /**
     * Set keep alive package.
     *
     * Example:
     * setprop persist.keep.alive.name com.android.camera/com.android.camera.MainActivity
     */
    public static boolean setKeepAlivePackage(Context context, String packageName) {
        if (context == null) {
            Log.e(TAG, "setKeepAlivePackage failed: context is null");
            return false;
        }

        if (packageName == null || packageName.trim().isEmpty()) {
            Log.e(TAG, "setKeepAlivePackage failed: packageName is empty");
            return false;
        }

        // The trimmed name is used both for the launcher lookup and in the error logs below.
        packageName = packageName.trim();
        try {
            PackageManager pm = context.getPackageManager();
            // A package with no launchable activity gives a null intent and fails here, so a bare
            // package name is never stored.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent == null || launchIntent.getComponent() == null) {
                Log.e(TAG, "setKeepAlivePackage failed: launch activity not found for " + packageName);
                return false;
            }

            ComponentName component = launchIntent.getComponent();
            String pkg = component.getPackageName();
            String cls = component.getClassName();
            if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) {
                Log.e(TAG, "setKeepAlivePackage failed: invalid component for " + packageName);
                return false;
            }

            // If cls starts with '.', getClassName() already returns full class name.
            // Keep property format as package/class.
            String value = pkg + "/" + cls;
            Log.d(TAG, "setKeepAlivePackage value = " + value);
            // Stored as package/class. For example, package com.android.camera with class
            // com.android.camera.MainActivity gives
            // com.android.camera/com.android.camera.MainActivity.
            return setSystemProperty(PROP_KEEP_ALIVE, value);
        } catch (Exception e) {
            Log.e(TAG, "setKeepAlivePackage failed: " + packageName, e);
            return false;
        }
    }

    /**
     * Clear keep alive package property.
     *
     * Example:
     * setprop persist.keep.alive.name ""
     */
    public static boolean clearKeepAlivePackage() {
        return setSystemProperty(PROP_KEEP_ALIVE, "");
    }

    /**
     * Runtime.exec(String) splits the command on whitespace without a shell, so pipes, redirects
     * and quotes are passed on as literal arguments. Output lines are joined without separators,
     * and the exit value is read but discarded. On an exception the result stays "", because re is
     * assigned only after reading finishes.
     */
    public static String exe_cmd(String cmd) {
        String re = "";
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            re = stringBuffer.toString();
            process.waitFor();
            process.exitValue();

            Log.d(TAG, "exe_cmd: " + cmd + " return: " + re);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return re;
    }

    /**
     * su is tried first. If starting it throws, p stays null and "suu" is tried. If that throws
     * too, the exception is caught and -1 is returned; otherwise the process's exit value is
     * returned.
     */
    public static int execRootCmdSilent(String cmd) {
        int result = -1;
        DataOutputStream dos = null;
        Process p = null;

        try {
            p = Runtime.getRuntime().exec("su");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (p == null) {
                p = Runtime.getRuntime().exec("suu");
            }
            dos = new DataOutputStream(p.getOutputStream());

            dos.writeBytes(cmd + "\n");
            dos.flush();
            dos.writeBytes("exit\n");
            dos.flush();

            // exitValue throws IllegalThreadStateException while the process is still running, so
            // waitFor must come first.
            p.waitFor();
            result = p.exitValue();

            Log.d(TAG, "execRootCmdSilent: " + cmd + " return: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Streams the APK into a full-install session under the name "COMS_INSTALL" with the file
     * length declared, then commits. The method returns before installation finishes, and the
     * result arrives later as a com.android.api.INSTALL_COMPLETE broadcast. Only an IOException
     * abandons the session, and -1 means no session was created yet. Runtime exceptions propagate
     * to the caller.
     */
    public static void silentInstall(Context context, String apkPath) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(params);

            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                File apkFile = new File(apkPath);
                try (OutputStream out = session.openWrite("COMS_INSTALL", 0, apkFile.length());
                     InputStream in = new FileInputStream(apkFile)) {
                    byte[] buffer = new byte[65536];
                    int c;
                    while ((c = in.read(buffer)) != -1) {
                        out.write(buffer, 0, c);
                    }
                    // fsync flushes the written bytes to storage. The stream is then closed when
                    // this inner block ends, because a session cannot commit while a write stream
                    // is still open.
                    session.fsync(out);
                }

                Intent intent = new Intent("com.android.api.INSTALL_COMPLETE");
                // The session id is the request code, so concurrent installs get separate
                // PendingIntents instead of one overwriting another under FLAG_UPDATE_CURRENT. The
                // intent is mutable so the installer can add its status extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (IOException e) {
            if (sessionId != -1) {
                packageInstaller.abandonSession(sessionId);
            }

            e.printStackTrace();
        }
    }

    /**
     * Every call uses request code 0, so repeated uninstalls share one PendingIntent whose intent
     * is updated. The outcome arrives as a com.android.api.UNINSTALL_COMPLETE broadcast. The log
     * entry only records that the uninstall was started.
     */
    public static void silentUninstall(Context context, String packageName) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

        Intent intent = new Intent("com.android.api.UNINSTALL_COMPLETE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
            Log.d(TAG, "正在卸载包名: " + packageName);
        } catch (Exception e) {
            Log.e(TAG, "卸载发起失败: " + e.getMessage());
        }
    }

    public static boolean isAndroid7() {
        // True only for API 25 (Android 7.1), so Android 7.0 at API 24 returns false.
        return Build.VERSION.SDK_INT == 25;
    }

    public static boolean isSystemUid() {
        // True only when the app runs as the system uid (1000).
        int uid = android.os.Process.myUid();
        return uid == android.os.Process.SYSTEM_UID;
    }

    /**
     * Copies /NKLogo/logo-<rotation>.bmp over the logo file. For example, rotation 90 reads
     * /NKLogo/logo-90.bmp. logoFilePath has no leading slash, so it resolves against the process's
     * working directory.
     */
    public static void copyNKLogo(int rotation){
        String directoryPath = "/NKLogo";
        File directory = new File(directoryPath);
        String logoFilePath = "NKLogo/logo.bmp";
        String rotateFilePath = "";

        // A nonexistent path is never a directory, so this returns early only when /NKLogo does
        // not exist at all.
        if (!directory.exists() && !directory.isDirectory()) {
            return;
        }

        if (rotation == 0) {
            rotateFilePath = "/NKLogo/logo-0.bmp";
        } else if (rotation == 90) {
            rotateFilePath = "/NKLogo/logo-90.bmp";
        } else if (rotation == 180) {
            rotateFilePath = "/NKLogo/logo-180.bmp";
        } else if (rotation == 270) {
            rotateFilePath = "/NKLogo/logo-270.bmp";
        } else {
            // Only rotations 0, 90, 180 and 270 are accepted. Any other value, such as 45, leaves
            // the logo unchanged.
            return;
        }

        File rotateFile = new File(rotateFilePath);
        File logoFile = new File(logoFilePath);

        try (FileInputStream in = new FileInputStream(rotateFile);
             FileOutputStream out = new FileOutputStream(logoFile)) {

            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

            in.close();
            out.flush();
            // sync runs through the root shell so the copied logo reaches storage. Its exit status
            // is ignored.
            execRootCmdSilent("sync");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
