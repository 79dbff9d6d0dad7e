/*
 * Keeps a pool of voices, each opened from the same asset descriptor, and sends each play or loop
 * call to the next voice in turn, while stop and unload reach every voice.
 */
package com.galletor.plugins.audio;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;

public class PGLowLatencyAudioAsset {

	private ArrayList<PGPolyphonicVoice> voices;
	private int playIndex = 0;

	public PGLowLatencyAudioAsset(AssetFileDescriptor fd, int maxVoices)
	  throws IOException {
		voices = new ArrayList<PGPolyphonicVoice>();
		if (maxVoices < 0) {
			maxVoices = 0;
		}
		for (int i = 0; i < maxVoices; ++i) {
			voices.add(new PGPolyphonicVoice(fd));
		}
	}

	public void play() throws IOException {
		voices.get(playIndex).play();
		// Advances round-robin after the chosen voice starts; with three voices the index runs 0,
		// 1, 2, 0.
		playIndex = (playIndex += 1) % voices.size();
	}

	public void stop() throws IOException {
		for (int i = 0; i < voices.size(); ++i) {
			voices.get(i).stop();
		}
	}

	public void loop() throws IOException {
		voices.get(playIndex).loop();
		playIndex = (playIndex += 1) % voices.size();
	}

	public void unload() throws IOException {
		this.stop();
		for (int i = 0; i < voices.size(); ++i) {
			voices.get(i).unload();
		}
		voices.removeAll(voices);
	}
}
