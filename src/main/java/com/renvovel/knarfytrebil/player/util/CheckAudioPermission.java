/*
 * Tests for microphone access by opening an AudioRecord with the fixed settings below and trying
 * to record. Calls that return early stop and release the recorder first. The result is
 * STATE_SUCCESS or STATE_NO_PERMISSION.
 */
package com.renvovel.knarfytrebil.player.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CheckAudioPermission {

	public static int audioSource = MediaRecorder.AudioSource.MIC;
	public static int sampleRateInHz = 44100;
	public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;// 立体声
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public final static int STATE_NO_PERMISSION = -2;
	public final static int STATE_SUCCESS = 1;
	/**
	 * Overwritten on each call with the minimum buffer size for the current rate, channel and
	 * format settings.
	 */
	public static int bufferSizeInBytes = 0;

	/*
	 * 判断是否有录音权限，方法是利用录音音频源录取声音
	 */
	public static int getRecordState() {

		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

		// startRecording() 不一定抛出异常，所以之后还要检查录音状态并尝试读取数据
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// After startRecording, any state other than recording or stopped is treated as denied
		// access.
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {

			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
			return STATE_NO_PERMISSION;
		}

		// A recorder that reports stopped counts as success, unless stopping or releasing it
		// throws.
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			try {
				if (audioRecord != null) {
					audioRecord.stop();
					audioRecord.release();
				}
			} catch (Exception e) {
				return STATE_NO_PERMISSION;
			}
			return STATE_SUCCESS;
		}

		byte[] bytes = new byte[1024];
		// Reads up to 1024 bytes. A count of zero or less, including ERROR_INVALID_OPERATION, is
		// treated as no access to audio data.
		int readSize = audioRecord.read(bytes, 0, 1024);
		if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize <= 0) {
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
			return STATE_NO_PERMISSION;
		} else {
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
			return STATE_SUCCESS;
		}
	}
}
