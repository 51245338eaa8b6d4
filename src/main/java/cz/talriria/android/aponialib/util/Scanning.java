/*
 * Connects an Activity to two scan sources, NFC tags and a barcode broadcast carrying
 * "android.intent.action.GET_SCANDATA", and hands decoded text from either to
 * MainApplication.natOnScanCode. onCreate must run first: it stores the activity and, when
 * Config.SCANNING_CODES is set and NFC is on, builds the pending intent, filters and tech lists.
 * onResume and onPause then register and unregister the barcode receiver and switch NFC foreground
 * dispatch on and off. Incoming activity intents go to process, which keeps only NFC actions,
 * skips the intent object seen last and parses the NDEF records; only Well-known Text records
 * reach the application.
 */
package cz.talriria.android.aponialib.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainApplication;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@TargetApi(10)
public class Scanning implements IScanning
{
    private Activity mActivity;
    private NfcAdapter mAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    // The intent last processed: a launch intent is seen again on each resume and once the engine starts.
    private Intent mProcessedIntent;
    
    /**
     * Throws on a null activity, because every later call dereferences mActivity.
     */
    @Override
    public void onCreate(Activity parentActivity)
    {
        if (parentActivity == null)
        {
            throw new IllegalArgumentException("Parent activity cannot be null.");
        }
        mActivity = parentActivity;
        
        // When the flag is off or NFC is disabled at this point, mAdapter stays null, and onResume
        // and onPause then skip NFC dispatch entirely.
        initializeNfcReader();
    }

    @Override
    public void onResume()
    {
        IntentFilter iFilter = new IntentFilter();      
        iFilter.addAction("android.intent.action.GET_SCANDATA");      
        // Registered on each resume and removed on each pause, so the two calls must stay paired;
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered.
        mActivity.registerReceiver(mBarCodeReceiver, iFilter);
        
        // NFC may have been switched off since onCreate, so the setting is checked again here and
        // not only the adapter.
        if (mAdapter != null && isNfcEnabled())
        {
        	mAdapter.enableForegroundDispatch(mActivity, pendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    public void onPause()
    {
        mActivity.unregisterReceiver(mBarCodeReceiver);
        
        if (mAdapter != null && isNfcEnabled())
        {
        	mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /**
     * Asks the system service on every call, so the result follows the current NFC setting; a
     * missing adapter counts as disabled.
     */
    public boolean isNfcEnabled()
    {
        boolean result = false;
        
        NfcManager manager = (NfcManager) mActivity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if ((adapter != null) && (adapter.isEnabled()))
        {
            result = true;
        }
        
        return result;
    }

    @Override
    public boolean isScannedIntent(Intent intent)
    {
        return isNfcIntent(intent);
    }
    
    /**
     * Returns false whenever NFC is off, even for an intent with an NFC action.
     */
    private boolean isNfcIntent(Intent intent)
    {
        boolean result = false;
        if (isNfcEnabled())
        {
        	String action = intent.getAction();
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
            {
            	result = true;
            }
        }
        
        return result;
    }

    public void process(Intent intent)
    {
        // Compares by reference, so only the very same Intent object is skipped; a new intent with
        // identical contents is processed again.
        if (intent != mProcessedIntent && isNfcIntent(intent))
        {
            mProcessedIntent = intent;
            processNfcIntent(intent);
        }
    }

    private void processNfcIntent(Intent intent)
    {
    	sLog.i("Processing NFC intent...");
    	
    	// Parse the intent
    	NdefMessage[] msgs = null;
        // The extra holds the NDEF messages only when the tag carried any; each element is cast to
        // NdefMessage.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null)
        {
        	msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++)
            {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        }
        else
        {
        	// Unknown tag type
            byte[] empty = new byte[] {};
            // Tags without NDEF data get one message holding a single empty TNF_UNKNOWN record, so
            // tag details are still logged, but nothing is forwarded because that record is not
            // Well-known.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
            NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
            msgs = new NdefMessage[] { msg };
        }

        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        displayNfcInfo(t, msgs);
    }
    
    /**
     * Logs the tag and every record; only Well-known records of type Text are decoded and passed
     * on, while smart posters and other types are just logged. A null tag skips the tag details
     * only.
     */
    private void displayNfcInfo(Tag tag, NdefMessage[] msgs)
    {
        if ((msgs != null) && (msgs.length != 0))
        {
            if (tag != null)
            {
                String techs = getTechList(tag);
                sLog.v("Discovered tag [" + techs + "][" + tag + "]\n");
                
                Ndef ndefTag = Ndef.get(tag);
                if (ndefTag != null)
                {
                    sLog.v("Tag type: " + ndefTag.getType() + "\nIs writable:"
                            + ndefTag.isWritable() + "\n");
                }
            }
            
            sLog.v("Received messages:\n");
            
            for (NdefMessage m : msgs)
            {
                sLog.v(m.toString() + "\n");
                NdefRecord[] records = m.getRecords();
                for (NdefRecord r : records)
                {
                    sLog.v("TNF: " + r.getTnf() + ", type: " + 
                            new String(r.getType()) + "\n");
                    
                    if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN)
                    {
                        
                        if (Arrays.equals(r.getType(), NdefRecord.RTD_TEXT))
                        {
                            final byte[] payload = r.getPayload();
                            displayTextPayload(payload);
                        }
                        else if (Arrays.equals(r.getType(), NdefRecord.RTD_SMART_POSTER))
                        {
                            sLog.v("Smart poster received, just parse it if needed!");
                        }
                        else
                        {
                            sLog.v("Add support for other tag types needed.");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Joins the tag's technology names, each followed by ", ", for logging.
     */
    private String getTechList(Tag t)
    {
        String result = "";
        
        String[] techs = t.getTechList();
        for (String tag : techs)
        {
            result = result + tag + ", ";
        }
        
        return result;
    }
    
    /**
     * The first payload byte is the status byte: bit 7 selects UTF-16 over UTF-8 and the low six
     * bits give the language-code length. For status 0x02, the encoding is UTF-8, bytes 1 and 2
     * are the ASCII language code, and the text starts at index 3 and runs for payload.length - 3
     * bytes.
     */
    private void displayTextPayload(byte[] payload)
    {
        try
        {
            String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0x3f;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
            
            sLog.v("Language code: " + languageCode + ", text: " + text + "\n");

            MainApplication.getInstance().natOnScanCode(text);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8, UTF-16 and US-ASCII are standard Java charsets, so this path wraps the
            // checked exception as an unchecked one.
            throw new IllegalArgumentException(e);
        }
    }
    
    private void initializeNfcReader()
    {
        if (Config.SCANNING_CODES && isNfcEnabled())
        {
			mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
			// The intent targets this same activity class with SINGLE_TOP, so a tag read while it
			// is in front is delivered to the running instance instead of starting a new one.
			pendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(
					mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	
			// Setup an intent filter for all MIME based dispatches
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			try
			{
				// Makes the NDEF filter match messages of any MIME type; if this fails, the error
				// is only logged and the filter is kept without a data type.
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e)
			{
				sLog.e("Cannot add data type to NFC IntentFilter.");
			}
	
			IntentFilter td = new IntentFilter(
					NfcAdapter.ACTION_TAG_DISCOVERED);
			mFilters = new IntentFilter[] { ndef, td };
			// Each inner array is matched on its own, and a tag matches when it has every
			// technology in one inner array, so these single-entry lists accept a tag that
			// supports any one of the listed technologies.
			mTechLists = new String[][] { new String[] { MifareUltralight.class.getName() },
					new String[] { Ndef.class.getName() },
					new String[] { NfcA.class.getName() },
					new String[] { IsoDep.class.getName() },
					new String[] { NfcB.class.getName() },
					new String[] { NfcF.class.getName() },
					new String[] { NfcV.class.getName() },
					new String[] { NdefFormatable.class.getName() },
					new String[] { MifareClassic.class.getName() }};
        }
    }

    /**
     * One instance for the object's lifetime, so unregisterReceiver gets the same object that
     * registerReceiver was given.
     */
    private BarCodeReceiver mBarCodeReceiver = new BarCodeReceiver();
    
    private class BarCodeReceiver extends BroadcastReceiver
    {
   
        @Override
        public void onReceive(Context context, Intent intent)
        {
        if (intent.getAction().equals("android.intent.action.GET_SCANDATA"))
        {
                byte[] byteArray = intent.getByteArrayExtra("android.intent.extra.SCAN_DATA");
                String code;
               
                try
                {
                    // The scanner bytes are decoded as GB2312; if that charset is missing, the
                    // stack trace is printed and no code is forwarded.
                    code = new String(byteArray,"GB2312");
                    sLog.v("Scanned text: " + code);
                    
                    MainApplication.getInstance().natOnScanCode(code);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
               
            }
        } 
    };
    
    private Log sLog = new Log(Scanning.class.getSimpleName());
}
