/*
 * Connects a sensor-framework listener to a health-cover device that speaks the SHAP byte
 * protocol. Outgoing requests are built as SHAP messages, wrapped by ShapCommon.makeDataPacket and
 * handed to the listener's sendRawData. Incoming bytes from notifyRawDataReceived are buffered in
 * mShapCommon and split into messages, which either fill the cached device-information fields or
 * feed ECG processing. initialize must run first so a listener exists; notifyStart then clears the
 * cache and queries the device, and startEcgMeasurement requests the ECG channel and the
 * heart-rate stream. mDataTranceiveStatus is shared by the start and stop paths so that
 * onDataStopped is reported only while data is started.
 */
package com.sec.android.service.health.sensor.protocol;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.health.sensor._private._PrivilegeSensorDevice;
import com.samsung.android.sdk.health.sensor.protocol.PrivilegeSensorProtocolListener;
import com.sec.dmc.hsl.android.healthcover.HealthCoverBase;
import com.sec.dmc.hsl.android.healthcover.HealthCoverBia;
import com.sec.dmc.hsl.android.healthcover.HealthCoverEcg;
import com.sec.dmc.hsl.android.shap.ShapCommon;
import com.sec.dmc.hsl.android.shap.ShapExtendedMessage;
import com.sec.dmc.hsl.android.shap.ShapHeartRateMonitorMessage;
import com.sec.dmc.hsl.android.shap.ShapStandardMessage;

import java.util.ArrayList;

public class HealthCoverProtocol {

	private static final String PROTOCOL_NAME = "HEALTHCOVER_PROTOCOL";

	private final static String TAG = "[HealthSensor]" + HealthCoverProtocol.class.getSimpleName();

	/**
	 * Equals Integer.MAX_VALUE. It is written into mReceivedHeartRate after each heart rate is
	 * reported, so later reports carry this value until a new valid rate arrives.
	 */
	public final static int NOT_ASSIGNED_INT = 0x7FFFFFFF;

	/**
	 * Pause in milliseconds between successive requests and before replies are checked;
	 * sendStopAllAction waits twice this after a failed send.
	 */
	private final static int DEFAULT_WAIT_MS = 100;

	/**
	 * Receive buffer that reassembles messages from raw byte chunks; notifyStart replaces it,
	 * which drops any partial bytes left from before.
	 */
	public ShapCommon mShapCommon = null;

	// for Common Message (common information)
	public ShapStandardMessage.ShapMsgCommonProductInfo mShapCommonProductInfo = null;
	/**
	 * These replies, together with mShapCommonProductInfo, stay null until the device answers.
	 * getDeviceInformation requests only the ones still null, and initShapMessageVariables clears
	 * them all.
	 */
	public ShapExtendedMessage.ShapExtMsgComonProductInfomation mShapExtMsgComonProductInfomation = null;
	public ShapExtendedMessage.ShapExtMsgCommonRawDataFormat mShapExtMsgCommonRawDataFormat = null;
	public ShapStandardMessage.ShapMsgCommonExtraList mShapMsgCommonExtraList = null;

	/**
	 * Holds at most the 10 most recent command responses; processMessage drops the oldest entry
	 * when the list is full.
	 */
	public ArrayList<ShapStandardMessage.ShapMsgCommonRespond> mRespondList = null;

	private HealthCoverBia.HealthCoverUserInfo mHealthCoverUserInfo = null;
	private HealthCoverBia mHealthCoverBia = null;
	private HealthCoverEcg mHealthCoverEcg = null;
	private Bundle mBundleEcg = null;
	/**
	 * Last heart rate in the 25 to 225 range taken from a heart-rate message; it is -1 until the
	 * first such message.
	 */
	private int mReceivedHeartRate = -1;
	/**
	 * Becomes STARTED once startMeasurement has sent its requests. Deinitialize, a no-contact
	 * status or a raw-data result of 2 or 255 set it back to STOPPED, and each of them reports
	 * onDataStopped only if it was STARTED.
	 */
	private int mDataTranceiveStatus = 0;
	/**
	 * Type code passed to listener callbacks. ECG measurement sets it to 4, and processMessage
	 * tries heart-rate parsing only when it is 4.
	 */
	private int mDataTranceiveType = 0;
	private final static int DATA_STATUS_STOPPED = 0;
	private final static int DATA_STATUS_STARTED = 1;

	private PrivilegeSensorProtocolListener mListener;
	private _PrivilegeSensorDevice mDevice;
	
	private final static String PROFILE_NAME = "shap";

	/**
	 * The initial capacity of 10 matches the cap that processMessage keeps on mRespondList.
	 */
	public HealthCoverProtocol() {
		mRespondList = new ArrayList<ShapStandardMessage.ShapMsgCommonRespond>(10);
		mShapCommon = new ShapCommon();
	}
	
	/**
	 * Must run before anything is sent, because sendData returns 1 without a listener and nothing
	 * reaches the device.
	 */
	public int initialize(Context context,
			PrivilegeSensorProtocolListener listener,
			_PrivilegeSensorDevice device,
			Object data) {
		mListener = listener;
		mDevice = device;
		return 0;
	}

	/**
	 * A chunk may hold part of a message or several messages; processMessage buffers it and
	 * handles what is complete.
	 */
	public int notifyRawDataReceived(byte[] arrData) {
		return processMessage(arrData);
	}
	
	/**
	 * Stops the device, clears the cached replies and the buffer, then queries device information.
	 * If the replies are incomplete it waits 500 ms and queries once more. It returns 0 whatever
	 * the second query gives.
	 */
	public int notifyStart() {
		int nRtn = 0;
		Log.d(TAG, "notifyStart");
		
		sendStopAllAction();
		initShapMessageVariables();
		mShapCommon = new ShapCommon();
		nRtn = getDeviceInformation();
		
		if (nRtn != 0) {
			try {
				Thread.sleep(500, 0);
				nRtn = getDeviceInformation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public int notifyStop() {
		Log.d(TAG, "notifyStop");
		sendStopAllAction();
		initShapMessageVariables();
		return 0;
	}
	
	/**
	 * Reports a stop with code 1 only if data was started; no stop command is sent to the device
	 * here.
	 */
	public void deinitialize() {
		Log.d(TAG, "deinitialize()");
		if (mDataTranceiveStatus == DATA_STATUS_STARTED) {
			mDataTranceiveStatus = DATA_STATUS_STOPPED;
			if (mListener != null) {
				mListener.onDataStopped(mDataTranceiveType, 1);
			}
		} 
	}

	/**
	 * Height and Weight may be stored as float or int. Bundle.getFloat returns 0 for a key holding
	 * an int, so an int Height of 170 reads as 0 and is then taken as 170.0f from getInt.
	 */
	private int setUserInformation(Bundle parameters) {
		Log.d(TAG, "setUserInformation");
		int nRtn = 0;
		HealthCoverBia.HealthCoverUserInfo.Gender gender = (parameters.getBoolean("IsMan"))
				? HealthCoverBia.HealthCoverUserInfo.Gender.MALE : HealthCoverBia.HealthCoverUserInfo.Gender.FEMALE;
		int nAge = parameters.getInt("Age");
		float fHeight = parameters.getFloat("Height");
		float fWeight = parameters.getFloat("Weight");
		if (fHeight == 0) {
			fHeight = parameters.getInt("Height");
		}
		if (fWeight == 0) {
			fWeight = parameters.getInt("Weight");
		}
		mHealthCoverUserInfo = new HealthCoverBia.HealthCoverUserInfo(gender, nAge, fHeight, fWeight);

		return nRtn;
	}

	/**
	 * First refreshes device information, then handles only type 3. For ECG it finds the raw-data
	 * channel, builds the ECG processor, requests that channel and then heart-rate message 0x50.
	 * It returns 0 only when a channel was found and both requests were sent; otherwise it returns
	 * 1.
	 */
	private int startMeasurement(short nDevType) {
		Log.d(TAG, "startMeasurement nDevType : " + nDevType);
		
		int nRtn = 1;
		byte cInvokeId = 0x03;
		byte cMsgId = 0;
		byte cFlag = (byte) 0x80;
		byte cRequestType = 0;
		short sSupp2 = 0xFF;
		
		getDeviceInformation();
		
		switch (nDevType) {
		// 3: electrocardiogram device
		case 3: {
			cInvokeId = 0x03;
			// heart rate message
			cMsgId = 0x50;
			cFlag = (byte) 0x80;
			cRequestType = 0x40;
			mDataTranceiveType = 4;
			
			// If the format reply is still missing after getDeviceInformation, nothing is
			// requested and 1 is returned.
			if (mShapExtMsgCommonRawDataFormat != null) {
				// ECG raw data type from the main source
				int nChnId = mShapExtMsgCommonRawDataFormat.getChannelIDByType(0, (short) 0);
				if(nChnId >= 0) {
					float fFs = mShapExtMsgCommonRawDataFormat.getChannelFormatById(nChnId).mSamplingFreq;
					float fCoefA = mShapExtMsgCommonRawDataFormat.getChannelFormatById(nChnId).mCoeff_a;
					float fCoefB = mShapExtMsgCommonRawDataFormat.getChannelFormatById(nChnId).mCoeff_b;
					
					if (nDevType == 6) {
						mHealthCoverBia = new HealthCoverBia(mHealthCoverUserInfo, (int)fFs, fCoefA, fCoefB);
					} else if (nDevType == 3) {
						mHealthCoverEcg = new HealthCoverEcg((int)fFs, fCoefA, fCoefB);
						// Built once per start and passed as the second bundle with every
						// onDataReceived call.
						mBundleEcg = makeEcgBundle(mHealthCoverEcg);
					}
					nRtn = 0;
					
					// Only the single ECG channel is requested; its ID is narrowed to a byte for
					// the message.
					byte[] arrChnId = new byte[1];
					arrChnId[0] = (byte)nChnId;
					sendRealtimeDataRequest(arrChnId);
					try {
						Thread.sleep(DEFAULT_WAIT_MS, 0);
					} catch (Exception e) {
						e.printStackTrace();
					} 
					sendDataRequestMessage(cInvokeId, cMsgId, cFlag, cRequestType,	sSupp2);
					
					// From this point processEcgRawData forwards samples, and the stop paths can
					// report onDataStopped.
					mDataTranceiveStatus = DATA_STATUS_STARTED;
					mListener.onDataStarted(mDataTranceiveType);
				} else {
					Log.w(TAG, "onDataStarted will not be called.");
				}
			}
			break;
		}
		}
		return nRtn;
	}

	public int startEcgMeasurement() {
		int nRtn = startMeasurement((short) 3);
		Log.d(TAG, "startEcgMeasurement nRtn : " + nRtn);
		return nRtn;
	}

	/**
	 * Passes type 6, which startMeasurement's switch has no case for, so after refreshing device
	 * information this returns 1.
	 */
	private int startBodyFatMeasurement() {
		int nRtn = startMeasurement((short) 6);
		Log.d(TAG, "startBodyFatMeasurement nRtn : " + nRtn);
		return nRtn;
	}

	/**
	 * Returns the listener's result, or 1 when there is no listener; sendStopAllAction treats any
	 * non-zero result as a failed send.
	 */
	private int sendData(byte[] arrMessage) {
		int nRtn = 1;
		if(mListener != null) {
			nRtn = mListener.sendRawData(arrMessage);
		}
		Log.d(TAG, "sendData nRtn : " + nRtn);
		return nRtn;
	}

	/**
	 * Nulling these makes the next getDeviceInformation re-request all four replies.
	 */
	private void initShapMessageVariables() {
		Log.d(TAG, "initShapMessageVariables");
		mShapCommonProductInfo = null;
		mShapExtMsgComonProductInfomation = null;
		mShapExtMsgCommonRawDataFormat = null;
		mShapMsgCommonExtraList = null;
	}

	/**
	 * Sends a request for each missing reply, DEFAULT_WAIT_MS apart, waits once more and returns 1
	 * if any reply is still null. Only processMessage stores replies, so the result depends on
	 * them arriving through notifyRawDataReceived during the sleeps. With all four missing that is
	 * four requests and five waits, about 500 ms. An interrupted sleep is printed and 0 is
	 * returned.
	 */
	private int getDeviceInformation() {
		int nRtn = 0;
		try {
			if (mShapCommonProductInfo == null) {
				Thread.sleep(DEFAULT_WAIT_MS, 0);
				sendProductInfoRequest(false);
			}

			if (mShapExtMsgComonProductInfomation == null) {
				Thread.sleep(DEFAULT_WAIT_MS, 0);
				sendProductInfoRequest(true);
			}

			if (mShapExtMsgCommonRawDataFormat == null) {
				Thread.sleep(DEFAULT_WAIT_MS, 0);
				sendRealtimeDataFormatRequest();
			}

			if (mShapMsgCommonExtraList == null) {
				Thread.sleep(DEFAULT_WAIT_MS, 0);
				sendExtraTypeListRequestMessage();
			}

			Thread.sleep(DEFAULT_WAIT_MS, 0);
			if (mShapCommonProductInfo == null
					|| mShapExtMsgComonProductInfomation == null
					|| mShapExtMsgCommonRawDataFormat == null
					|| mShapMsgCommonExtraList == null)
				nRtn = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "getDeviceInformation nRtn : " + nRtn);
		return nRtn;
	}

	/**
	 * Only logs the serial number and manufacturer from the extended product reply; it always
	 * returns 0.
	 */
	private int setDeviceInformation() {
		int nRtn = 0;
		String productSN = null, vendor = null;
		if (mShapExtMsgComonProductInfomation != null) {
			if (mShapExtMsgComonProductInfomation.mProductSN != null) {
				productSN = mShapExtMsgComonProductInfomation.mProductSN;
			}
			if (mShapExtMsgComonProductInfomation.mManufacturer != null) {
				vendor = mShapExtMsgComonProductInfomation.mManufacturer;
			}
			Log.d(TAG, "setDeviceInformation ProductSN : " + productSN + ", Manufacturer : " + vendor);
		}
		Log.d(TAG, "setDeviceInformation nRtn : " + nRtn);
		return nRtn;
	}
	
	/**
	 * Each call handles at most two messages, because bRetryCnt ends the loop after the second
	 * pass. Any further complete messages stay in the buffer until the next call. For example,
	 * with three complete messages buffered, two are handled now and the third waits. The status
	 * of the last message handled is returned.
	 */
	private int processMessage(byte[] arrData) {
		int nRtn = 0;

		if (arrData != null && arrData.length > 0) {
			mShapCommon.addDataToBuffer(arrData);
		}

		boolean bRetryCnt = false;
		while (true) {
			byte[] arrMessage = null;
			// a message needs at least a full header
			if (mShapCommon.getReceivedBufferSize() >= 20) {
				arrMessage = mShapCommon.getMessage();
			}

			if (arrMessage == null)
				break;
			ShapCommon.ShapMsgHeader shapMsgHeader = ShapCommon.parseCommonMessage(arrMessage);
			// A null header means the bytes are not a common message. The result is 2 unless
			// measurement type 4 is active and the bytes parse as a heart-rate message, in which
			// case processHeartRateMessage decides it.
			if (shapMsgHeader == null) {
				Log.e(TAG, "Device Specific Message...");
				nRtn = 2;
				if (mDataTranceiveType == 4) {
					shapMsgHeader = ShapHeartRateMonitorMessage.parseMessage(arrMessage);
					if (shapMsgHeader != null) {
						nRtn = processHeartRateMessage(shapMsgHeader);
					}
				}
			} else {
				// The reply IDs match the requested message IDs: 1 answers request 0x01, 48
				// answers 0x30, 49 answers 0x31 and 12 answers 0x0C.
				if (1 == shapMsgHeader.mMessageID) {
					mShapCommonProductInfo = (ShapStandardMessage.ShapMsgCommonProductInfo) shapMsgHeader;
				} else if (48 == shapMsgHeader.mMessageID) {
					mShapExtMsgComonProductInfomation = (ShapExtendedMessage.ShapExtMsgComonProductInfomation) shapMsgHeader;
					setDeviceInformation();
				} else if (49 == shapMsgHeader.mMessageID) {
					mShapExtMsgCommonRawDataFormat = (ShapExtendedMessage.ShapExtMsgCommonRawDataFormat) shapMsgHeader;
				} else if (10 == shapMsgHeader.mMessageID) {
					ShapStandardMessage.ShapMsgCommonRespond msgCmdResp = (ShapStandardMessage.ShapMsgCommonRespond) shapMsgHeader;
					// Dropping index 0 before adding keeps the list at no more than 10 responses,
					// oldest first.
					if (mRespondList.size() >= 10) {
						mRespondList.remove(0);
					}
					mRespondList.add(msgCmdResp);
					Log.d(TAG, String.format("Invoke ID: %02x, Respond:%s(%04x)", msgCmdResp.mInvokeID, (msgCmdResp.mRespond == 0) ? "OK" : "Failed", msgCmdResp.mRespond));
				} else if (12 == shapMsgHeader.mMessageID) {
					mShapMsgCommonExtraList = (ShapStandardMessage.ShapMsgCommonExtraList) shapMsgHeader;
				} else if (53 == shapMsgHeader.mMessageID) {
					// nothing to do
				} else  if (50 == shapMsgHeader.mMessageID) {
					// A raw-data message's result, including stop handling, becomes this call's
					// return value.
					ShapExtendedMessage.ShapExtMsgCommonRawData msgRawData = (ShapExtendedMessage.ShapExtMsgCommonRawData)shapMsgHeader;
					nRtn = processRawData(msgRawData);
				}
			}
			if (bRetryCnt)
				break;
			bRetryCnt = true;
		}

		return nRtn;
	}

	/**
	 * Handles message 0x50, the heart-rate stream requested by startMeasurement. A rate of 25 to
	 * 225 is stored and turned into an RR interval in milliseconds: 75 bpm gives 60000 / 75 = 800
	 * ms. Unknown IDs return 2; all others return 0.
	 */
	private int processHeartRateMessage(ShapCommon.ShapMsgHeader shapMsgHeader) {
		int nRtn = 0;

		if (0x50 == shapMsgHeader.mMessageID) {
			ShapHeartRateMonitorMessage.ShapMsgHrmHeartRate shapHrmHeartRate = (ShapHeartRateMonitorMessage.ShapMsgHrmHeartRate) shapMsgHeader;
			Log.d(TAG, String.format("HR: %d, status: %02x", shapHrmHeartRate.mMeanHR, shapHrmHeartRate.mStatus));

			// Status bit 0x10 means no contact. While started, the device is told to stop and the
			// stop is reported with code 1, so a stop is reported once.
			if ((shapHrmHeartRate.mStatus & 0x10) == 0x10) {
				Log.d(TAG, "Non-contact detected...");
				if (mDataTranceiveStatus == DATA_STATUS_STARTED) {
					mDataTranceiveStatus = DATA_STATUS_STOPPED;
					sendStopAllAction();
					if(mListener != null) {
						mListener.onDataStopped(mDataTranceiveType, 1);
					}
				}
			} else if (shapHrmHeartRate.mMeanHR >= 25
							&& shapHrmHeartRate.mMeanHR <= 225) {
				mReceivedHeartRate = shapHrmHeartRate.mMeanHR;
				double dbRRI = (60 * 1000) / (double) shapHrmHeartRate.mMeanHR;
				// Relies on startEcgMeasurement having created mHealthCoverEcg, because a
				// heart-rate message is parsed only while type 4 is set.
				mHealthCoverEcg.addRRI(dbRRI);
			}
		} else if (0x03 == shapMsgHeader.mMessageID) {
			Log.d(TAG, "Heart Rate Monitor Settings Message....");
		} else {
			nRtn = 2;
		}

		Log.d(TAG, "processHeartRateMessage nRtn : " + nRtn);
		return nRtn;
	}

	private int processBodyCompositionAnalyzerMessage(ShapCommon.ShapMsgHeader shapMsgHeader) {
		return 0;
	}
	
	/**
	 * Looks up each channel's format by ID, converts its samples to ints and routes them by raw
	 * type. Only the last channel's result is kept in nRtn. It returns 1 when no format reply is
	 * known; otherwise it returns the stop code, which is 0 unless a stop with result 2 was
	 * reported.
	 */
	private int processRawData(ShapExtendedMessage.ShapExtMsgCommonRawData msgRawData) {
		int nResult = 1, nErrorCode = 0, nRtn = 0;
		if (mShapExtMsgCommonRawDataFormat != null) {
			for (int nChannelIdx = 0 ; nChannelIdx < msgRawData.mNumberOfChannel ; nChannelIdx++) {
				short nRawType = mShapExtMsgCommonRawDataFormat.getChannelFormatById(msgRawData.mChannelID[nChannelIdx]).mType;
				int[] arrRawData = msgRawData.convertRawDataToInt32(msgRawData.mChannelID[nChannelIdx]);
				
				// 22: BIA impedance, 0: ECG
				if (22 == nRawType) {
					if (arrRawData != null) {
						nRtn = processBiaRawData(arrRawData);
					}
				} else if (nRawType == 0) {
					if (arrRawData != null) {
						nRtn = processEcgRawData(arrRawData);
					}
				}
			}
			// Result 255 stops with error code 0 and result 2 with code 1. For example, an ECG
			// result of 255 while started sends the stop action, reports onDataStopped(4, 0) and
			// returns 0. Other results, such as the -1 from BIA data, stop nothing.
			switch (nRtn) {
				case 2:
				case 255:
					if(mDataTranceiveStatus == DATA_STATUS_STARTED) {
						mDataTranceiveStatus = DATA_STATUS_STOPPED;
						sendStopAllAction();
						if(mListener != null) {
							if(nRtn == 255) {
								nErrorCode = 0;
							} else {
								nErrorCode = 1;
							}
							mListener.onDataStopped(mDataTranceiveType, nErrorCode);
							mDataTranceiveStatus = DATA_STATUS_STOPPED;
						}
					}
				break;
			}
			nResult = nErrorCode;
		}
		return nResult;
	}
	
	/**
	 * Carries the sampling frequency and the two coefficients so the receiver can scale the
	 * waveform values.
	 */
	private Bundle makeEcgBundle(HealthCoverBase healthcover) {
		Log.d(TAG,  "makeEcgBundle");
		Bundle bundleRtn = new Bundle();
		bundleRtn.putInt("SampleFreq", healthcover.getFs());
		bundleRtn.putFloat("CoefA", healthcover.getCoefA());
		bundleRtn.putFloat("CoefB", healthcover.getCoefB());		
		return bundleRtn;
	}
	
	/**
	 * Samples are forwarded only when processEcgData returns 1 or 255. Each sample passes through
	 * the high-pass and then the low-pass filter and is scaled by CoefA times 1000. An empty input
	 * leaves the waveform array null.
	 */
	private int processEcgRawData(int[] arrRawData){
		int nRtn = mHealthCoverEcg.processEcgData(arrRawData);
		
		if (nRtn == 1 || nRtn == 255) {
			Bundle ecgData = new Bundle();
			int nLength = arrRawData.length;
			float[] fArrFiltered = null;
			if(nLength > 0) {
				fArrFiltered = new float[nLength];
			}
			float fCoefA = mHealthCoverEcg.getCoefA() * 1000.0f;
			
			double dbVal = 0;			
			for(int i = 0; i < nLength; i++) {
				dbVal = mHealthCoverEcg.mEcgHPF.filter(arrRawData[i]);
				fArrFiltered[i] = (float)(mHealthCoverEcg.mEcgLPF.filter(dbVal) * fCoefA);
			}
			
			ecgData.putLong("ecg_time", System.currentTimeMillis()); 
			ecgData.putFloatArray("ecg_electrowave", fArrFiltered);
			// Nothing is reported until mPacketCount exceeds the sampling frequency. The
			// heart-rate slot takes the last received rate, which is then reset to
			// NOT_ASSIGNED_INT. When the result is 255, a mean rate between 40 and 180 replaces
			// it, rounded so that 72.6 becomes 73.
			if (mHealthCoverEcg.mPacketCount > mHealthCoverEcg.getFs()) {
				ecgData.putInt("ecg_heartrate", mReceivedHeartRate);
				mReceivedHeartRate = NOT_ASSIGNED_INT;
				
				if (nRtn == 255) {
					double dbMeanHR = mHealthCoverEcg.getMeanHR();
					if(dbMeanHR >= 40.0 && dbMeanHR <= 180.0) {
						Log.d(TAG, String.format("MeanHR: %.1f", dbMeanHR));
						ecgData.putInt("ecg_heartrate", (int)Math.round(dbMeanHR));
					}
				}
				// After a stop the samples are still filtered but no longer delivered.
				if(mDataTranceiveStatus == DATA_STATUS_STARTED) {
					mListener.onDataReceived(ecgData, mBundleEcg);
				} else {
					Log.w(TAG, "onDataStoppped is already called");
				}
			}
		}
		
		return nRtn;
	}
	
	
	private int processBiaRawData(int[] arrRawData) {
		return -1;
	}

	/**
	 * Asks for product information with request ID 0x01, or 0x30 when extended; the replies come
	 * back as messages 1 and 48.
	 */
	private void sendProductInfoRequest(boolean bExtended) {
		Log.d(TAG, "sendProductInfoRequest bExtended : " + bExtended);
		ShapStandardMessage.ShapMsgCommonDataRequest shapDataRequest = new ShapStandardMessage.ShapMsgCommonDataRequest(null);
		shapDataRequest.mMessageType = 0;
		shapDataRequest.mInvokeID = 0x01;
		shapDataRequest.mMessageID = 0x00;
		shapDataRequest.mMessageFlag = 0x00;
		shapDataRequest.mRequestType = 0;
		if (bExtended) {
			shapDataRequest.mRequestMessageID = 0x30;
		} else {
			shapDataRequest.mRequestMessageID = 0x01;
		}
		shapDataRequest.mTransmissionMode = 1;
		shapDataRequest.mTransmissionInterval = 0;
		shapDataRequest.mRequestFlag = 0x00;
		shapDataRequest.mSupplement1 = 0x00;
		shapDataRequest.mSupplement2 = 0x00;

		byte arrMsg[] = shapDataRequest.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		sendData(arrMsg);
	}

	/**
	 * Request 0x31 asks for the raw-data channel formats, which come back as message 49.
	 */
	private void sendRealtimeDataFormatRequest() {
		Log.d(TAG, "sendRealtimeDataFormatRequest");
		ShapStandardMessage.ShapMsgCommonDataRequest shapDataRequest = new ShapStandardMessage.ShapMsgCommonDataRequest(null);
		shapDataRequest.mMessageType = 0;
		shapDataRequest.mInvokeID = 0x05;
		shapDataRequest.mMessageID = 0x00;
		shapDataRequest.mMessageFlag =  (byte) 0x80;
		shapDataRequest.mRequestType = 0;
		shapDataRequest.mRequestMessageID = 0x31;
		shapDataRequest.mTransmissionMode = 0;
		shapDataRequest.mTransmissionInterval = 0;
		shapDataRequest.mSupplement1 = 0x00;
		shapDataRequest.mSupplement2 = 0x00;

		byte arrMsg[] = shapDataRequest.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		sendData(arrMsg);
	}
	
	/**
	 * Sends at most 5 channel IDs, so 7 IDs send only the first 5; a null or empty array requests
	 * 0 channels.
	 */
	public void sendRealtimeDataRequest(byte[] arrChnId) {
		Log.d(TAG, "sendRealtimeDataRequest");
		ShapStandardMessage.ShapCommonRawdataRequest shapRawDataRequest = new ShapStandardMessage.ShapCommonRawdataRequest(null);
		shapRawDataRequest.mMessageType = 0;
		shapRawDataRequest.mInvokeID = 0x02;
		shapRawDataRequest.mMessageID = 0x07;
		shapRawDataRequest.mMessageFlag = (byte) 0x80;

		if (arrChnId != null && arrChnId.length > 0) {
			int nNumOfChn = arrChnId.length;
			if (nNumOfChn > 5)
				nNumOfChn = 5;
			shapRawDataRequest.mNumberOfChannel = (byte) nNumOfChn;
			for (int i = 0; i < nNumOfChn; i++) {
				shapRawDataRequest.setChannelInfo(i, arrChnId[i], (byte) 0xFF, (byte) 0xFF);
			}
		} else {
			shapRawDataRequest.mNumberOfChannel = 0;
		}

		byte arrMsg[] = shapRawDataRequest.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		sendData(arrMsg);
	}

	/**
	 * Generic data request with transmission mode 0xFF; startMeasurement uses it to request
	 * heart-rate message 0x50.
	 */
	private void sendDataRequestMessage(byte cInvokeID, byte cReqID, byte cFlag, byte cReqType, short sSupp2) {
		Log.d(TAG, "sendDataRequestMessage");
		ShapStandardMessage.ShapMsgCommonDataRequest shapDataRequest = new ShapStandardMessage.ShapMsgCommonDataRequest(null);
		shapDataRequest.mMessageType = 0;
		shapDataRequest.mInvokeID = cInvokeID;
		shapDataRequest.mMessageID = 0x00;
		shapDataRequest.mMessageFlag = (byte) 0x80;
		shapDataRequest.mRequestType = cReqType;
		shapDataRequest.mRequestMessageID = cReqID;
		shapDataRequest.mRequestFlag = 0;
		shapDataRequest.mTransmissionMode = (byte) 0xFF;
		shapDataRequest.mSupplement1 = 0x00;
		shapDataRequest.mSupplement2 = sSupp2;

		byte arrMsg[] = shapDataRequest.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		sendData(arrMsg);
	}

	/**
	 * Request 0x0C asks for the extra-type list, which comes back as message 12.
	 */
	private void sendExtraTypeListRequestMessage() {
		Log.d(TAG, "sendExtraTypeListRequestMessage");
		ShapStandardMessage.ShapMsgCommonDataRequest shapDataRequest = new ShapStandardMessage.ShapMsgCommonDataRequest(null);
		shapDataRequest.mMessageType = 0;
		shapDataRequest.mInvokeID = 0x06;
		shapDataRequest.mMessageID = 0x00;
		shapDataRequest.mMessageFlag = (byte) 0x80;
		shapDataRequest.mRequestType = 0;
		shapDataRequest.mRequestMessageID = 0x0C;
		shapDataRequest.mTransmissionMode = 1;
		shapDataRequest.mTransmissionInterval = 0;
		shapDataRequest.mSupplement1 = 0x00;
		shapDataRequest.mSupplement2 = 0x00;

		byte arrMsg[] = shapDataRequest.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		sendData(arrMsg);
	}

	/**
	 * Sends change-status message 0x21 with status 0. If the send fails it waits 2 ×
	 * DEFAULT_WAIT_MS = 200 ms and logs.
	 */
	private void sendStopAllAction() {
		Log.d(TAG, "sendStopAllAction");
		ShapStandardMessage.ShapCtlMsgCommonChangeStatus shapChangeStatus = new ShapStandardMessage.ShapCtlMsgCommonChangeStatus(null);
		shapChangeStatus.mMessageType = 0;
		shapChangeStatus.mInvokeID = 0x0A;
		shapChangeStatus.mMessageID = 0x21;
		shapChangeStatus.mMessageFlag = (byte)0x80;
		shapChangeStatus.mPowerMode = (byte) 0xFF;
		shapChangeStatus.mStatus = 0;

 		byte arrMsg[] = shapChangeStatus.makeMessage();
		arrMsg = ShapCommon.makeDataPacket(arrMsg);
		int nRtn = sendData(arrMsg);
		if(nRtn != 0){
			try {
				Thread.sleep(DEFAULT_WAIT_MS * 2, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Re-sending...");
		}
	}

	/**
	 * Logs the bytes as hex, eight per line, then the remainder: 10 bytes give a line of 8 and a
	 * line of 2. A length that is a multiple of 8 ends with an empty line.
	 */
	public static void printHex(byte[] arrData) {
		String strT = "";
		for (int i = 0; i < arrData.length; i++) {
			strT = strT + String.format(" %02x", arrData[i]);
			if ((i + 1) % 8 == 0) {
				Log.d(TAG, strT);
				strT = "";
			}
		}
		Log.d(TAG, strT);
	}
}
