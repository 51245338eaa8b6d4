/*
 * Bridges the Acapela speech engine to native code. InitTTS must run first: it builds the engine
 * with this object as its event callback, searches two fixed directories for voices, loads the
 * first one found and calls natOnInitialized; the other methods use tts and need it set. Speak
 * only queues text, and the engine's finish event (type 1) both wakes threads blocked in
 * WaitForEnd and calls natOnLastUttDone.
 */
package cz.talriria.bor3;

import android.content.Context;

import com.acapelagroup.android.tts.acattsandroid;

import cz.talriria.android.aponialib.Log;

public class AndroidAcaTTS implements acattsandroid.iTTSEventsCallback {

    private acattsandroid tts = null;
    private String voice = "";
    private Log sLog = new Log(AndroidAcaTTS.class.getSimpleName());

    // init of acattsandroid
    public void InitTTS(Context context, String language)
    {
        try
        {
            tts = new acattsandroid(this);
        }
        catch(Exception e)
        {
            sLog.e(e.getMessage());
            e.printStackTrace();
            // If the engine cannot be built, tts stays null and natOnInitialized is not called.
            return;
        }

        tts.setLicense(0L, 0L, "ACAPELA_LICENSE_PLACEHOLDER");
        String [] paths = { "/sdcard/acattsandroid" , "/sdcard/voices" };
        String[] vl = tts.getVoicesList(paths);

        if (vl.length == 0)
        {
            sLog.w("None voices found!");
        }
        else
        {
            SetVoice(vl[0]);
        }

        sLog.i("Acapela Initialized");
        // Native code is told initialization finished even when no voice was found.
        natOnInitialized();
    }

    public boolean SetVoice(String v)
    {
        boolean ok=true;
        // A return code of 0 means the voice loaded; only then is voice updated, so GetVoice keeps
        // the last voice that loaded.
        int retCode = tts.load(v);
        if (retCode != 0)
        {
            sLog.e(String.format("Voice \"%s\" loading error (code %d)!", v, retCode));
            ok=false;
        }
        else
        {
            voice=v;
        }
        return ok;
    }

    public void SetPitch(int v)
    {
        tts.setPitch(v);
    }

    public void SetSpeechRate(int v)
    {
        tts.setSpeechRate(v);
    }

    public String GetVoice()
    {
        return voice;
    }

    public String GetLanguage()
    {
        return tts.getLanguage();
    }

    public void WaitForEnd()
    {
        try
        {
            synchronized (this) {
                // The loop rechecks isSpeaking after each wake-up, so a spurious wake-up does not
                // end the wait early.
                while (tts.isSpeaking())
                {
                    wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void GetVoiceList()
    {
        String [] paths = { "/sdcard/acattsandroid" , "/sdcard/voices" };
        String[] vl = tts.getVoicesList(paths);

        if (vl.length == 0)
        {
            sLog.w("None voices found!");
        }
        else
        {
            // The list reaches native code through natListVoices rather than a return value; an
            // empty search only logs a warning.
            natListVoices(vl);
        }
    }

    public boolean Speak(String text)
    {
        boolean ok = true;
        try
        {
            // Returns after queueing; the end of speech is signalled later through ttsevents.
            tts.queueText(text);
        }
        catch(Exception e)
        {
            sLog.e(e.getMessage());
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public boolean IsSpeaking() {
        return tts.isSpeaking();
    }

    public void Stop()
    {
        tts.stop();
    }

    public void Destroy()
    {
        tts.shutdown();
    }

    @Override
    public void ttsevents(long type, long param1, long param2, long param3,long param4)
    {
        if (type == 1)
        { // TTS_event_finished
            synchronized (this) {
                this.notifyAll();
            }
            natOnLastUttDone();
        }
    }

    static native void natOnInitialized();
    static native void natOnLastUttDone();
    static native void natListVoices(String[] voices);
}
