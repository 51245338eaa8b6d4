package cz.talriria.android.aponialib.data;

import cz.talriria.android.aponialib.FlashCard;
import cz.talriria.android.aponialib.util.FileSizeFormat;
import cz.talriria.android.aponialib.util.FileUtil;

public class mmc
{
    /** Card name (user readable). */
    private String mName;

    /** Absolute path to SD card. */
    private String mPath;

    /** SD card free space in bytes. */
    private long mFreeSpaceInBytes;

    /** External storage type. */
    private DataManager.DataDirectoryType mType;

    /**
     * Both arguments must be non-null. Free space is measured once here and is never refreshed.
     */
    public mmc(String name, String path)
    {
        if (null == name)
        {
            throw new NullPointerException();
        }

        if (null == path)
        {
            throw new NullPointerException();
        }

        mName = name;
        mPath = path;
        // This overridable method runs during construction, before a subclass's own fields are
        // initialised.
        mFreeSpaceInBytes = getAvailBytes(mPath);
        mType = DataManager.DataDirectoryType.UNKNOWN;

        // The type stays UNKNOWN unless FlashCard reports a card number for this path.
        if (FlashCard.isCardNumberAvailable(mPath))
        {
            mType = DataManager.DataDirectoryType.SD;
        }
    }

    /**
     * @return Card name (user readable).
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @return Absolute path to SD card
     */
    public String getPath()
    {
        return mPath;
    }

    /**
     * @return SD card free space in bytes
     */
    public long getFreeSpaceInBytes()
    {
        return mFreeSpaceInBytes;
    }

    /**
     * Get external storage type.
     *
     * @return external storage type
     */
    public DataManager.DataDirectoryType getType()
    {
        return mType;
    }

    /**
     * Returns the number of available bytes on the file system containing the
     * specified path.
     *
     * @param path absolute path to storage
     *
     * @return
     *  the number of available bytes on the file system containing the
     *  specified path
     *
     * @throws IllegalArgumentException
     */
    protected long getAvailBytes(String path)
        throws IllegalArgumentException
    {
        // Any IllegalArgumentException from here propagates out of the constructor.
        return FileUtil.getAvailableBytes(path);
    }

    @Override
    public String toString()
    {
        FileSizeFormat fileSizeFormat = FileSizeFormat.getInstance();

        // Name, a tab, then the free space captured at construction.
        return mName + ":\t" + fileSizeFormat.format(mFreeSpaceInBytes);
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use only the path, so instances with the same path but different names
        // are equal.
        return mPath.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof mmc)
        {
            return mPath.equals(((mmc) o).mPath);
        }

        return false;
    }
}
