/*
 * Plays sound data pulled from native code through an AudioFeeder that runs on its own
 * HandlerThread. The constructor starts the thread, gives its looper to the feeder and registers
 * this object as the feeder's listener, so onReadyToPlay and onPlayOpus arrive on that thread, as
 * the assertions require. Queued sounds are batched by tryPlayNext and handed to the feeder with
 * the application's mixer. playOpus starts a streaming path whose blocks onPlayOpus writes until
 * the native side runs dry or pauseOpus sets stopStream.
 */
package cz.talriria.android.aponialib.audio;

import android.os.HandlerThread;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import junit.framework.Assert;

public class Speech implements FeederChangeListener {
	/**
	 * Written by playOpus and pauseOpus on the caller's thread and read by the onPlayOpus loop on
	 * the feeder thread, hence volatile.
	 */
	private volatile boolean stopStream;
	private HandlerThread thread;
	private AudioFeeder feeder;
    private static final String THREAD_NAME = "BOR30 Audio feeder";
    private static final Log sLog = new Log(Speech.class.getSimpleName());

	public Speech() {
        thread = new HandlerThread(THREAD_NAME);
        thread.start();
        
        feeder = new AudioFeeder(thread.getLooper());
        feeder.addFeederChangeListener(this);
        
	}//end constructor
	
	public void stop() {
		feeder.stopPlay();
	}//end stop function
	
	public void notifySoundAdded() {
		feeder.notifySoundAdded();
	}//end notifySoundAdded()

	/**
	 * The wave block is prepared before the format is checked, so on an invalid format it stays
	 * prepared and nothing is played.
	 */
	public void playOpus(int bufferSize) {
		feeder.prepareWaveBlock(bufferSize);

		SoundFormat soundFormat;
		
		try {
			soundFormat = new SoundFormat(getSampleRate(), getChannelConfiguration(), getAudioFormat());
		}
		catch (FormatException e){
			sLog.e("Invalid sound format.");
			return;
		}

		// Cleared just before starting so that an earlier pause doesn't end the new stream at
		// once.
		stopStream = false;

		feeder.playOpus(soundFormat);
	}
	
	public void pauseOpus() {
		stopStream = true;
	}//end pauseOpus
	
	protected void exit() throws InterruptedException {
		feeder.exit();
	}//end exit
	
	private native void pop();
	
	private native ByteBuffer fetch();
	
	private native ByteBuffer fetchBlock();
	
	private native void finished();

	private native void opusFinished();
	
	private native int getSampleRate();
	
	private native int getChannelConfiguration();
	
	private native int getAudioFormat();
	
	/**
	 * Joins consecutive queued buffers that share one sample rate into a single Sound. For
	 * example, buffers at 22050, 22050 and 44100 Hz give one 22050 Hz sound made of the first two.
	 * The 44100 Hz buffer is not popped, so it stays queued for a later call. Only a change in
	 * sample rate splits a batch, because channel configuration and encoding are read just once
	 * per format. If nothing was collected, finished() reports this to the native side.
	 */
	private void tryPlayNext() {		
        Assert.assertEquals(Thread.currentThread().getId(), feeder.getThreadId());
        ByteArrayOutputStream inputData = new ByteArrayOutputStream();
        ByteBuffer buffer = fetch();
        SoundFormat soundFormat = null;
        int currentSampleRate = 0;
        
        while (buffer != null) {
        	if (soundFormat == null || currentSampleRate != getSampleRate()) {
        		if (inputData.size() > 0) {
        			// sounds of another format are played after these
        			break;
        		}
        		try {
        			currentSampleRate = getSampleRate();
        			soundFormat = new SoundFormat(currentSampleRate, getChannelConfiguration(), getAudioFormat());
        		}
        		catch (FormatException e){
        			// A buffer whose format can't be built is popped and skipped, so the loop
        			// can't stall on it.
        			sLog.e("Invalid sound format.");
        			pop();
        			buffer = fetch();
        			continue;
        		}
        	}//end if
        	
        	try {
        		byte[] data = new byte[buffer.capacity()];
        		buffer.get(data);
        		inputData.write(data);
        	}
        	catch (IOException e) {
        		sLog.e("Error while concatenating sounds.");
        	}
            
	    	// Pops only after the data is copied, then moves on to the next queued buffer.
	    	pop();   	
	    	buffer = fetch();
        }//end while
	    	            
        if (inputData.size() > 0) {
        	feeder.play(new Sound(soundFormat, ByteBuffer.wrap(inputData.toByteArray())), getMixerControl());
        }
        else {
        	finished();
        }            
	}//end tryPlayNext
	
	private MixerControl getMixerControl() {
		return MainApplication.getInstance().getMixerControl();
	}//end getMixerControl
	
	@Override
	public void onReadyToPlay() {
		Assert.assertEquals(Thread.currentThread().getId(), feeder.getThreadId());
        tryPlayNext();
	}//end onReadyToPlay

	@Override
	public void onSoundWritten() {
		Assert.assertEquals(Thread.currentThread().getId(), feeder.getThreadId());
	}//end onSoundWritten

	@Override
	public void onPlayOpus() {
		Assert.assertEquals(Thread.currentThread().getId(), feeder.getThreadId());
		// Streams blocks until fetchBlock returns null or pauseOpus sets stopStream. Either way
		// the audio track is released and the native side is told through opusFinished.
		while (!stopStream) {
			ByteBuffer buffer = fetchBlock();
			
			if (buffer == null) {
				break;
			}//end if

			feeder.writeWaveBlock(buffer);
		}//end while

		feeder.releaseAudioTrack();
		opusFinished();
	}//end onPlayOpus
}//end class Speech
