/*
 * Finds this app's data directory on external storage and builds the set of mounted storage cards.
 * load() first reads the volume daemon configuration, /proc/mounts and the mounted directories the
 * Context reports into fields. It then scans those locations and the subdirectories of /storage
 * for a folder named mDirectoryName, matched exactly or ignoring case, and marks each one it finds
 * READ_ONLY or UNKNOWN by a write-and-read-back test. The first candidate that is not read-only
 * becomes the default, and the card set comes from the Context directories or, when there are
 * none, from vold entries that also appear in /proc/mounts. Only getDefaultDataDirectory and
 * getExternalStoragePaths load on demand; the other getters read fields that load() fills, and
 * refresh() only clears the flag so the next load rescans.
 */
package cz.talriria.android.aponialib.data;

import android.content.Context;
import android.os.Environment;

import cz.talriria.android.aponialib.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataManager {

    protected static final Log sLog = new Log(DataManager.class.getSimpleName());

    /**
     * Name of the probe file that checkPermissions creates and then deletes inside each candidate
     * directory.
     */
    private static final String PERMISSION_TEST_FILE = ".permissiontest";

    private final String mDirectoryName;

    private final String mLegacyDirectoryName;

    /**
     * Rebuilt from scratch by refreshMmcList on every load; null until the first load.
     */
    private Set<mmc> mMmc;

    /**
     * Set only at the very end of a load that succeeds and cleared by refresh(), so a load that
     * throws leaves it false and the next call retries.
     */
    private boolean mLoaded = false;

    /**
     * Candidates in scan order; this order decides the default, because initDefaultDirectory picks
     * the first writable entry.
     */
    private List<DataDirectory> mDataDirectories;

    private DataDirectory mDefaultDataDirectory;

    private DataDirectory mLegacyDataDirectory;

    /**
     * Holds only directories whose storage state is MEDIA_MOUNTED; stays empty when the reflective
     * lookup fails, which switches refreshMmcList to the vold path.
     */
    private List<File> mExternalFilesDirs;

    private Collection<ProcMountsReader.Record> mProcMountsRecords;

    /**
     * Keyed by the exact mount point string, so isMounted is a single lookup; when a mount point
     * appears twice, the last line read wins here while the list keeps both.
     */
    private Map<String, ProcMountsReader.Record> mMapMountPointToProcMountsRecord;

    private List<VolumeInfo> mVoldMountList;

    private Context mContext;

    /**
     * addDataDirectoryIfNotExists assigns UNKNOWN when the probe succeeds and READ_ONLY when it
     * fails.
     */
    public enum DataDirectoryType{
        UNKNOWN,
        SD,
        READ_ONLY,
    }

    public static class DataDirectory{
        public File directory;
        public DataDirectoryType type;

        public DataDirectory(File directory, DataDirectoryType type) {
            this.directory = directory;
            this.type = type;
        }

        @Override
        public String toString() {
            return directory + "[" + type + "]";
        }
    }

    /**
     * directoryName must not be null; a null legacyDirectoryName turns off the legacy scan.
     */
    public DataManager(CharSequence directoryName, CharSequence legacyDirectoryName, Context context){
        mDirectoryName = directoryName.toString();
        if(legacyDirectoryName!=null){
            mLegacyDirectoryName = legacyDirectoryName.toString();
        }else{
            mLegacyDirectoryName = null;
        }
        mContext = context;
    }

    /**
     * Returns default data directory, loading the configuration first if needed.
     *
     * @return Default data directory. Returns null if no data directory is available.
     */
    public File getDefaultDataDirectory(){
        // Loads lazily on first use, so a fresh instance can be queried directly.
        if(!isLoaded()){
            load();
        }
        return mDefaultDataDirectory != null ? mDefaultDataDirectory.directory : null;
    }

    /**
     * Returns all available external storage cards.
     *
     * @return List of cards
     */
    public Set<mmc> getExternalStoragePaths() {
        if(!isLoaded()){
            load();
        }
        return mMmc;
    }

    /**
     * Synchronized, so concurrent callers run one scan; the isLoaded check makes later callers
     * return at once. The step order matters: the scan needs the external dirs and proc mounts,
     * and refreshMmcList needs the vold list, the mount map and the external dirs.
     */
    public synchronized void load(){
        if(isLoaded()){
            return;
        }

        try{
            // list of mount directories allocated by vold
            loadVoldConfiguration();

            // list of real mounts
            loadProcMounts();

            // path reported by API android.os.Environment and Context
            loadExternalFilesDirs();

            // scanning data directories
            scanDataDirectories();

            // refresh list of available external storages
            refreshMmcList();
        } catch(IOException e){
            // Wraps the IOException; mLoaded stays false, so the next getter call tries the whole
            // load again.
            throw new RuntimeException(e);
        }

        mLoaded = true;
        // Wakes any thread waiting on this object's monitor for the load to finish.
        notifyAll();

        // Runs after mLoaded is set, so the getDefaultDataDirectory call inside logDump does not
        // start another load.
        logDump();
    }

    public void refresh(){
        // Keeps the old fields; they are replaced when the next load() runs.
        mLoaded = false;
    }

    /**
     * Prefers the current vold configuration file, falls back to the former format, and yields an
     * empty list when neither exists. The finally block closes whichever reader was opened, and a
     * read error is logged and rethrown.
     */
    private List<VolumeInfo> loadVoldConfiguration() throws IOException{
        VoldConfigurationReader reader = null;
        try{
            File configurationFile = getVoldConfigurationFile();
            if(configurationFile.exists()){
                reader = new VoldConfigurationReader(configurationFile);

                mVoldMountList = readVoldVolumeInfo(reader);
                return mVoldMountList;
            }

            // lets try even the former configuration file
            configurationFile = getVoldFormerConfigurationFile();

            if(!configurationFile.exists()){
                mVoldMountList = new ArrayList<VolumeInfo>();
                return mVoldMountList;
            }

            // The former-format reader is a subtype, so readVoldVolumeInfo handles both formats.
            reader = new VoldFormerConfigurationReader(configurationFile);
            mVoldMountList = readVoldVolumeInfo(reader);
            return mVoldMountList;
        }catch(IOException e){
                sLog.e("READING volume daemon configuration", e);
                throw e;
            }finally{
                if(reader!=null){
                    try{
                        reader.close();
                    }catch(IOException e){
                        // ignore close exception
                    }
                }
            }
    }

    /**
     * Collects records until readRecord returns null, keeping file order.
     */
    private List<VolumeInfo> readVoldVolumeInfo(VoldConfigurationReader reader) throws IOException {
        List<VolumeInfo> configurations = new ArrayList<VolumeInfo>();
        while(true){
            VolumeInfo volumeInfo = reader.readRecord();
            if(volumeInfo==null){
                break;
            }
            configurations.add(volumeInfo);
        }
        return configurations;
    }

    /**
     * Protected, so a subclass can supply another path.
     */
    protected File getVoldConfigurationFile() {
        return new File(VoldConfigurationReader.CONFIG_FILE_VOLD2);
    }

    protected File getVoldFormerConfigurationFile() {
        return new File(VoldFormerConfigurationReader.CONFIG_FILE_FORMER);
    }

    /**
     * Fills both the ordered record list, which keeps duplicates, and the mount point map, and
     * always closes the reader.
     */
    private Map<String, ProcMountsReader.Record> loadProcMounts() throws IOException {
        ProcMountsReader reader = null;
        try{
            reader = getProcMountsReader();

            mProcMountsRecords = new ArrayList<ProcMountsReader.Record>();
            mMapMountPointToProcMountsRecord = new HashMap<String, ProcMountsReader.Record>();
            while(true){
                ProcMountsReader.Record mountPoint = reader.readRecord();
                if(mountPoint==null){
                    break;
                }
                mProcMountsRecords.add(mountPoint);
                mMapMountPointToProcMountsRecord.put(mountPoint.mountPoint, mountPoint);
            }
        }catch(IOException e){
            sLog.e("READING /proc/mounts", e);
            throw e;
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    // ignore close exception
                }
            }
        }
        return mMapMountPointToProcMountsRecord;
    }

    public boolean isLoaded(){
        return mLoaded;
    }

    /**
     * Uses reflection so it also runs where these methods do not exist; in that case the list
     * stays empty. The empty string is passed as the type argument, and null array entries are
     * skipped.
     */
    private void loadExternalFilesDirs(){
        mExternalFilesDirs = new ArrayList<File>();

        try{
            // Context.getExternalFilesDirs
            Method getExternalFilesDirsMethod = Context.class.getMethod("getExternalFilesDirs", String.class);

            // Environment.getStorageState
            Method getStorageStateMethod = Environment.class.getMethod("getStorageState", File.class);

            File[] externalDirectories = (File[]) getExternalFilesDirsMethod.invoke(mContext, "");

            for(File externalDirectory: externalDirectories){
                if(externalDirectory==null){
                    // storage that is not available now
                    continue;
                }
                // we call it statically here so we pick first argument null
                String state = (String) getStorageStateMethod.invoke(null, externalDirectory);
                sLog.d(null, "External directory: ", externalDirectory, " state: ", state);
                if(Environment.MEDIA_MOUNTED.equals(state)){
                    mExternalFilesDirs.add(externalDirectory);
                }
            }
        }catch(NoSuchMethodException e){
            sLog.i(e, "There is no Context.getExternalFilesDirs() or Environment.getStorageState() method available.");
        }catch(IllegalArgumentException e){
            sLog.e(e.getMessage(), e);
        }catch(IllegalAccessException e){
            sLog.e(e.getMessage(), e);
        }catch(InvocationTargetException e){
            sLog.e(e.getMessage(), e);
        }
    }

    public int getDataDirectoryCount(){
        return mDataDirectories.size();
    }

    /**
     * The scan order sets priority: app files dirs first, then primary external storage, every
     * /proc/mounts point, and finally /storage. A path is added only once, keeping its first
     * position.
     */
    private void scanDataDirectories(){
        mDataDirectories = new ArrayList<DataDirectory>();
        scanInExternalFilesDirs(mDataDirectories, mDirectoryName);
        scanInDefaultExternalStorageDirectory(mDataDirectories, mDirectoryName);
        scanInProcMounts(mDataDirectories, mDirectoryName);
        scanInStorageDir(mDataDirectories, mDirectoryName);
        // Must run before initDefaultDirectory only for log order; it fills a separate list and
        // leaves mDataDirectories alone.
        scanLegacyDirectories();
        initDefaultDirectory();
    }

    /**
     * Reset on each load, and only primary external storage and the /proc/mounts points are
     * searched; the first match wins, even when it is read-only.
     */
    private void scanLegacyDirectories(){
        mLegacyDataDirectory = null;
        if(mLegacyDirectoryName!=null){
            List<DataDirectory> legacyDirectories = new ArrayList<DataDirectory>();
            scanInDefaultExternalStorageDirectory(legacyDirectories, mLegacyDirectoryName);
            scanInProcMounts(legacyDirectories, mLegacyDirectoryName);
            if(legacyDirectories.size()>0){
                mLegacyDataDirectory = legacyDirectories.get(0);
                sLog.i("Legacy directory found at " + mLegacyDataDirectory.directory);
            }else{
                sLog.i("No legacy directory found.");
            }
        }
    }

    /**
     * Just a kind of listener, which is called when data directory is found as a default.
     *
     * @param directory
     */
    protected void onDataDirectoryFound(File directory){
    }

    /**
     * Takes the first candidate that is not READ_ONLY and calls the listener once per load with
     * it; if every candidate is read-only or none exists, the default stays null.
     */
    private void initDefaultDirectory(){
        mDefaultDataDirectory = null;
        for(DataDirectory dir: mDataDirectories){
            if(DataDirectoryType.READ_ONLY!=dir.type){
                mDefaultDataDirectory = dir;
                sLog.i(mDirectoryName + " DIRECTORY FOUND: " + mDefaultDataDirectory.directory);
                onDataDirectoryFound(dir.directory);
                break;
            }else{
                sLog.i(null, "Read-only directory found: ", dir.directory, " Cannot be default directory.");
            }
        }
        if(mDefaultDataDirectory==null){
            sLog.w(mDirectoryName + " DIRECTORY HAS NOT BEEN FOUND");
        }
    }

    /**
     * Returns path of the default data directory.
     *
     * @return Default data directory path or null if there is none.
     */
    public String getDefaultDataDirectoryPath(){
        // Does not trigger a load, so this returns null before load() has run.
        return mDefaultDataDirectory != null ? mDefaultDataDirectory.directory.getAbsolutePath() : null;
    }

    /**
     * Returns path of the legacy data directory.
     *
     * @return Legacy data directory path or null if there is none.
     */
    public String getLegacyDataDirectoryPath(){
        // Also does not load; null when there is no legacy name or no legacy match.
        return mLegacyDataDirectory != null ? mLegacyDataDirectory.directory.getAbsolutePath() : null;
    }

    private void scanInDefaultExternalStorageDirectory(List<DataDirectory> dataDirectories, String directoryName) {
        File externalStorageDirectory = getDefaultExternalStorageDirectory();
        scanInDirectory(externalStorageDirectory, dataDirectories, directoryName);
    }

    private void scanInExternalFilesDirs(List<DataDirectory> dataDirectories, String directoryName) {
        for(File externalFilesDir: mExternalFilesDirs){
                scanInDirectory(externalFilesDir, dataDirectories, directoryName);
        }
    }

    /**
     * Each mount point string becomes a File and gets both the exact and the case-insensitive
     * check.
     */
    private void scanInProcMounts(List<DataDirectory> dataDirectories, String directoryName) {
        for(ProcMountsReader.Record procMountsRecord: mProcMountsRecords){
            scanInDirectory(procMountsRecord.mountPoint, dataDirectories, directoryName);
        }
    }

    /**
     * Scans subdirectories of /storage, both their app-specific files directories and the
     * subdirectories themselves.
     */
    private void scanInStorageDir(List<DataDirectory> dataDirectories, String directoryName) {
        File storageDir = new File("/storage");
        // listFiles returns null when /storage is missing or unreadable, and the condition below
        // catches that.
        File[] subStorageDirs = storageDir.listFiles();
        if(storageDir.exists() && storageDir.isDirectory() && subStorageDirs!=null){
            sLog.i(null, "Scanning subdirectories of storage directory: ", storageDir);
            for(File subStorageDir: subStorageDirs){
                // test for kitkat way
                File androidDir = new File(subStorageDir, "Android");
                File dataDir = new File(androidDir, "data");
                // Looks under <subdir>/Android/data/<package>/files, the per-app files directory
                // on that volume.
                if(dataDir.exists() && dataDir.isDirectory()){
                    File appDataDir = new File(dataDir, this.mContext.getPackageName());
                    File appFilesDir = new File(appDataDir, "files");
                    sLog.d(null, "Candidate kitkat like mountpoint:", appFilesDir);
                    scanInDirectory(appFilesDir, dataDirectories, directoryName);
                }

                // test for ICS way
                if(subStorageDir.exists() && subStorageDir.isDirectory() && subStorageDir.canWrite()){
                    sLog.d(null, "Candidate storage mountpoint: ", subStorageDir);
                    scanInDirectory(subStorageDir, dataDirectories, directoryName);
                }else{
                    sLog.d(null, "Not useable: ", subStorageDir);
                }
            }
        }else{
            sLog.i(null, "ICS storage dir not present: ", storageDir);
        }
    }

    private void scanInDirectory(String directory, List<DataDirectory> dataDirectories, String directoryName) {
        scanInDirectory(new File(directory), dataDirectories, directoryName);
    }

    /**
     * The exact check runs first so an exact-name match enters the list ahead of differently cased
     * siblings that the second pass finds.
     */
    protected void scanInDirectory(File directory, List<DataDirectory> dataDirectories, String directoryName){
        // scanning first for exact match
        scanInDirectoryExact(directory, dataDirectories, directoryName);

        // scanning for case-insensitive match
        scanInDirectoryIgnoreCase(directory, dataDirectories, directoryName);
    }

    protected void scanInDirectoryExact(File directory, List<DataDirectory> dataDirectories, String directoryName) {
        File dataDirectory = new File(directory, directoryName);
        if(dataDirectory.exists() && dataDirectory.isDirectory()){
            addDataDirectoryIfNotExists(dataDirectories, dataDirectory);
        }else{
            sLog.v(null, "Candidate is not valid directory: ", dataDirectory);
        }
    }

    protected void scanInDirectoryIgnoreCase(File directory, List<DataDirectory> dataDirectories, String directoryName) {
        // list() returns null when the directory does not exist or cannot be read, so nothing is
        // added then.
        String[] candidates = directory.list();
        if(candidates!=null){
            for(String candidateName: candidates){
                if(directoryName.equalsIgnoreCase(candidateName)){
                    File dataDirectory = new File(directory, candidateName);
                    if(dataDirectory.isDirectory()){
                        addDataDirectoryIfNotExists(dataDirectories, dataDirectory);
                    }
                }
            }
        }
    }

    /**
     * Dedupes with File.equals, which compares path strings, not resolved locations, so one
     * directory reached through two paths is listed twice.
     */
    private static void addDataDirectoryIfNotExists(List<DataDirectory> dataDirectories, File dataDirectory) {
        for(DataDirectory directory: dataDirectories){
            if(directory.directory.equals(dataDirectory)){
                sLog.v(null, "Skipping already scanned directory.", dataDirectory);
                return;
            }
        }

        // Starts pessimistic and is raised to UNKNOWN only when the probe succeeds.
        DataDirectoryType type = DataDirectoryType.READ_ONLY;
        // test writing permission
        if(checkPermissions(dataDirectory)){
            type = DataDirectoryType.UNKNOWN;
        }

        sLog.d(null, "Adding directory ", dataDirectory, " with type ", type, " to candidate data directories.");
        dataDirectories.add(new DataDirectory(dataDirectory, type));
    }

    private void refreshMmcList(){
        mMmc = new HashSet<mmc>();

        // Empty when reflection failed or no reported directory was mounted.
        if(mExternalFilesDirs.isEmpty()){
            for(VolumeInfo voldMount: mVoldMountList){
                // A vold entry counts only if its mount point appears verbatim in /proc/mounts.
                addMmcIfMountedAndValid(voldMount.label, voldMount.mountPoint);
            }

            // we add also primary external storage path so on platforms without vold daemon configuration it still works for simple configurations
            addExternalStorageDirectoryToMmcList();
        }else{

            addExternalFilesDirsToMmcList();
        }
    }

    private void addExternalStorageDirectoryToMmcList() {
        File externalStorageDirectory = getDefaultExternalStorageDirectory();
        String externalStorageDirectoryString = externalStorageDirectory.getAbsolutePath();
        // The path serves as both label and mount point.
        addMmcIfMountedAndValid(externalStorageDirectoryString, externalStorageDirectoryString);
    }

    /**
     * Labels each directory by stripping the path suffix that all directories share. For example,
     * "/storage/emulated/0/Android/data/pkg/files" and "/storage/1A2B-3C4D/Android/data/pkg/files"
     * share "/Android/data/pkg/files", giving the labels "/storage/emulated/0" and
     * "/storage/1A2B-3C4D". With one directory, the label is the whole path.
     */
    private void addExternalFilesDirsToMmcList() {
        String commonPathPart = null;

        if(mExternalFilesDirs.size()>1){
            for(File externalFilesDir: mExternalFilesDirs){
                if(commonPathPart==null){
                    // Reversing the path turns the common suffix into a common prefix that can be
                    // narrowed char by char.
                    commonPathPart = new StringBuilder(externalFilesDir.getAbsolutePath()).reverse().toString();
                }else{
                    String candidatePath = new StringBuilder(externalFilesDir.getAbsolutePath()).reverse().toString();
                    // Truncating to the shorter length keeps the charAt indices below in range.
                    if(candidatePath.length()<commonPathPart.length()){
                        commonPathPart = commonPathPart.substring(0, candidatePath.length());
                    }

                    for(int i=0; i<commonPathPart.length(); i++){
                        if(commonPathPart.charAt(i)!=candidatePath.charAt(i)){
                            commonPathPart = commonPathPart.substring(0, i);
                            break;
                        }
                    }
                }
            }

            // only whole path components are common
            commonPathPart = commonPathPart.substring(0, commonPathPart.lastIndexOf('/') + 1);
            if("".equals(commonPathPart)){
                commonPathPart = null;
            }else{
                commonPathPart = new StringBuilder(commonPathPart).reverse().toString();
            }
        }

        for(File externalFilesDir: mExternalFilesDirs){
            String mountPoint = externalFilesDir.getAbsolutePath();
            String label;
            if(commonPathPart==null){
                label = mountPoint;
            }else{
                // indexOf finds the first occurrence of the shared suffix, and everything before
                // it becomes the label.
                label = mountPoint.substring(0, mountPoint.indexOf(commonPathPart));
            }
            mMmc.add(new mmc(label, mountPoint));
        }
    }

    /**
     * Only cards whose mount point is in /proc/mounts are added; an IllegalArgumentException from
     * the mmc constructor is logged and that card is skipped.
     */
    protected void addMmcIfMountedAndValid(String label, String mountPoint) {
        if(isMounted(mountPoint)){
            try{
                mMmc.add(new mmc(label, mountPoint));
            }catch(IllegalArgumentException e){
                sLog.w("Card is not available: " + label + " with path " + mountPoint);
            }
        }
    }

    protected boolean isMounted(String mountPoint) {
        // Exact string match with no normalization, so "/mnt/sdcard/" and "/mnt/sdcard" differ.
        return mMapMountPointToProcMountsRecord.get(mountPoint) != null;
    }

    /**
     * Returns true only when no leftover probe file blocks the test, one byte (123) can be written
     * and read back, and the probe is deleted afterwards; any other outcome returns false.
     */
    private static boolean checkPermissions(File dataDirectory) {
        File permissionTestFile = new File(dataDirectory, PERMISSION_TEST_FILE);
        // A leftover probe that cannot be deleted counts as not writable.
        if(permissionTestFile.exists() && !permissionTestFile.delete()){
            // let'it be false here as we suppose the worst possible option
            sLog.w("Failed to delete existing file '"+permissionTestFile+"'.");
        }else{
            // test reading and writing back
            FileOutputStream os = null;
            FileInputStream is = null;
            try{
                try{
                    os = new FileOutputStream(permissionTestFile);
                    os.write(123);
                    os.flush();
                    os.close();
                    is = new FileInputStream(permissionTestFile);
                    if(123!=is.read()){
                        sLog.w("Failed to check permissions '"+permissionTestFile+"'. Written data do not match data being read.");

                    }else{
                        is.close();
                        if(os!=null){
                            try{
                                os.close();
                            }catch(IOException e){
                            }
                        }
                        if(is!=null){
                            try{
                                is.close();
                            }catch(IOException e){
                            }
                        }
                        if(!permissionTestFile.delete()){
                            sLog.w("Failed to delete file '"+permissionTestFile+"'.");
                            return false;
                        }
                        return true;
                    }
                }catch(IOException e){
                    sLog.w("Failed to check permissions '" + permissionTestFile + "'.", e);
                }
            }finally{
                if(os!=null){
                    try{
                        os.close();
                    }catch(IOException e){
                        // ignore close exception
                    }
                }
                if(is!=null){
                    try{
                        is.close();
                    }catch(IOException e){
                        // ignore close exception
                    }
                }
            }
        }
        return false;
    }

    /**
     * Protected, like the reader factories below, so a subclass can replace the platform and file
     * lookups.
     */
    protected File getDefaultExternalStorageDirectory(){
        return Environment.getExternalStorageDirectory();
    }

    protected ProcMountsReader getProcMountsReader() throws FileNotFoundException {
        return new ProcMountsReader();
    }

    protected VoldConfigurationReader getVoldConfigurationReader(File configurationFile) throws FileNotFoundException {
        return new VoldConfigurationReader(configurationFile);
    }


    private void logDump(){
        // Builds the dump only when verbose logging is on, marking the entry that equals the
        // default directory.
        if(sLog.verboseEnabled()){
            File defaultDataDirectory = getDefaultDataDirectory();

            StringBuilder sb = new StringBuilder();
            sb.append("DataManager");

            sb.append("\n found data directories");
            for(DataDirectory dataDirectory: mDataDirectories){
                sb.append("\n  ").append(dataDirectory);
                if(dataDirectory.directory.equals(defaultDataDirectory)){
                    sb.append(" DEFAULT");
                }
            }

            sb.append("\n vold mounts");
            for(VolumeInfo voldMount: mVoldMountList){
                sb.append("\n  ").append(voldMount);
            }

            sb.append("\n proc mounts");
            for(ProcMountsReader.Record procMount: mProcMountsRecords){
                sb.append("\n  ").append(procMount);
            }

            sLog.v(sb.toString());
        }
    }

}
