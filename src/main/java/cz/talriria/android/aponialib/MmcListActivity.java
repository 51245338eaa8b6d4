/*
 * Lets the user pick an external storage location and creates the data directory
 * (Config.DEFAULT_DIR) on it, returning RESULT_OK to the caller. onCreate initialises device info
 * and license types and then calls load, which gets the locations from the DataManager. With none,
 * a fatal error ends the activity. With exactly one, the directory is created at once. With
 * several, a list is shown and a tap opens a confirm dialog whose Yes creates the directory.
 * Without a device license, only SD-type locations are offered.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.data.mmc;
import cz.talriria.android.aponialib.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MmcListActivity extends ListActivity
{
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
     */
    private final static int DIALOG_CONFIRM = 1;
    private final static int DIALOG_ERROR = 2;

    private final static Log sLog = new Log(MmcListActivity.class.getSimpleName());

    private MainApplication mApplication;
    private mmc mCards[];
    /**
     * The card tapped in the list; the confirm dialog's message and its Yes handler both read it,
     * so it must be set before DIALOG_CONFIRM is shown.
     */
    private mmc mSelectedCard;
    private int mAvailableLicenseTypes[];
    private String mErrorMessage;
    /**
     * Starts true so an error dialog shown before the list exists finishes the activity when
     * closed; load sets it false once the list is populated.
     */
    private boolean mErrorAutoFinish = true;
    /**
     * The last dialog built by onCreateDialog, checked by onBackPressed.
     */
    private Dialog createdDialog;

    /**
     * The caller receives RESULT_OK once the directory exists or is created. A back press returns
     * RESULT_CANCELED, and so does a fatal error, which finishes without setting a result.
     */
    static void createDataDirectory(Activity activity, int requestCode)
    {
        activity.startActivityForResult(new Intent(activity, MmcListActivity.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApplication = MainApplication.getInstance();

        setContentView(R.layout.activity_mmc_list);

        // Runs before load, which reads mAvailableLicenseTypes through isDeviceLicenseAvailable.
        mApplication.natInitDeviceInfo();
        mAvailableLicenseTypes = MainApplication.getAvailableLicenseTypes(null);

        load();
    }

    private void load()
    {
        try
        {
            mCards = loadAvailableLocations();
            if (mCards.length == 0)
            {
                showErrorDialog(getString(R.string.data_no_mmc), true);
            }
            else if (mCards.length == 1)
            {
                // A single location is used without asking for confirmation.
                createDataDirectoryAndFinish(mCards[0]);
            }
            else
            {
                // With a list to return to, closing a later error dialog keeps the activity open.
                mErrorAutoFinish = false;
                populateList();
            }
        }
        catch (IllegalStateException ex)
        {
            // Thrown by loadAvailableLocations when no SD location passes the license filter; its
            // message becomes a fatal error.
            showErrorDialog(ex.getMessage(), true);
        }
    }

    private mmc[] loadAvailableLocations()
    {
        mmc[] result;
        Set<mmc> cards = getDataManager().getExternalStoragePaths();

        // With a device license, every location is returned unfiltered and may be empty, in which
        // case load reports data_no_mmc.
        if (isDeviceLicenseAvailable())
        {
            result = cards.toArray(new mmc[cards.size()]);
        }
        else
        {
            List<mmc> validCards = new ArrayList<>();

            sLog.v("filtering cards:");
            // Example: the locations {SD, other type} without a device license keep only the SD
            // entry, and load then creates the directory there directly.
            for (mmc card : cards)
            {
                if (card.getType() == DataManager.DataDirectoryType.SD)
                {
                    validCards.add(card);
                    sLog.v(null, "  + " , card , " is " , card.getType());
                }
                else
                {
                    sLog.v(null, "  - " , card , " is " , card.getType());
                }
            }

            // Also thrown when there are no locations at all, so an unlicensed device with no
            // storage reports data_no_unique_id rather than data_no_mmc.
            if (validCards.isEmpty())
            {
                throw new IllegalStateException(getString(R.string.data_no_unique_id));
            }
            result = validCards.toArray(new mmc[validCards.size()]);
        }
        return result;
    }

    private void populateList()
    {
        // Each entry is shown through its toString.
        setListAdapter(new ArrayAdapter<mmc>(this, android.R.layout.simple_list_item_1, mCards));

        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long itemId)
            {
                if (itemId >= 0)
                {
                    onCardSelected((mmc) parent.getItemAtPosition(position));
                }
            }
        });

    }

    /**
     * Android reuses a dialog per id until removeDialog is called; both callers remove it first,
     * so the dialog is rebuilt with the current mSelectedCard or mErrorMessage.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_CONFIRM:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                createdDialog = builder.setMessage(getString(R.string.mmcSelect, mSelectedCard.getName()))
                        .setPositiveButton(R.string.yes_action, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                createDataDirectoryAndFinish(mSelectedCard);
                            }
                        }).setNegativeButton(R.string.no_action, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Only closes the dialog; the list stays and another card can be
                                // picked.
                                dialog.cancel();
                            }
                        }).create();
                dialog = createdDialog;
                break;
            case DIALOG_ERROR:
                mApplication.setErrorMessageShown(true);
                createdDialog = new AlertDialog.Builder(this).setTitle(R.string.error_dlg_title).setMessage(mErrorMessage)
                        .setNeutralButton(R.string.close_action, null).create();
                // The finish-on-close behaviour is fixed when the dialog is built, from the value
                // of mErrorAutoFinish at that moment.
                if (mErrorAutoFinish)
                {
                    createdDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            MmcListActivity.this.finish();
                        }
                    });
                }
                dialog = createdDialog;
                break;
            default:
                break;
        }

        return dialog;
    }

    private void onCardSelected(mmc card)
    {
        mSelectedCard = card;
        removeDialog(DIALOG_CONFIRM);
        showDialog(DIALOG_CONFIRM);
    }

    private boolean isDeviceLicenseAvailable()
    {
        boolean result = false;
        for (int licenseType : mAvailableLicenseTypes)
        {
            if (licenseType == LicenseIdType.DEVICE.getCode())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Accepts an existing directory or a newly made one; both paths refresh the DataManager, set
     * RESULT_OK and finish, returning true. If mkdir fails, it shows a non-fatal error and returns
     * false, leaving the activity open.
     */
    private boolean createDataDirectoryAndFinish(mmc card)
    {
        boolean result = false;
        File dataDirectory = new File(card.getPath(), getDataDirectoryName());
        // If a plain file has that name, the check fails and mkdir is attempted, which then
        // reports the error.
        if (dataDirectory.exists() && dataDirectory.isDirectory())
        {
            onDataDirectoryAlreadyExists(dataDirectory);
        }
        else if (!dataDirectory.mkdir())
        {
            showErrorDialog(getString(R.string.data_mkdir_failed, dataDirectory.toString()), false);
            return result;
        }
        else
        {
            onDataDirectoryCreated(dataDirectory);
        }
        result = true;
        setResult(RESULT_OK);
        finish();
        return result;
    }

    private void onDataDirectoryCreated(File dataDirectory)
    {
        sLog.i("Directory '" + dataDirectory + "' created.");
        getDataManager().refresh();
    }

    private void onDataDirectoryAlreadyExists(File dataDirectory)
    {
        sLog.w("Directory '" + dataDirectory + "' already exists.");
        getDataManager().refresh();
    }

    private DataManager getDataManager()
    {
        return mApplication.getDataManager();
    }

    private String getDataDirectoryName()
    {
        return Config.DEFAULT_DIR;
    }

    /**
     * A fatal message is handed to the application and the activity finishes at once with no
     * dialog; any other message is shown in DIALOG_ERROR.
     */
    private void showErrorDialog(String msg, boolean isFatal)
    {
        if (isFatal)
        {
            mApplication.printErrorMessage(msg);
            finish();
        }
        else
        {
            mErrorMessage = msg;
            // with no list to go back to, closing the error finishes
            mErrorAutoFinish = isFatal || getListAdapter() == null;
            removeDialog(DIALOG_ERROR);
            showDialog(DIALOG_ERROR);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only closes an open dialog; a later one cancels the activity.
        if (createdDialog != null && createdDialog.isShowing())
        {
            createdDialog.dismiss();
        }
        else
        {
            setResult(RESULT_CANCELED);
            mApplication.setErrorMessageShown(true);
            finish();
        }
    }
}
