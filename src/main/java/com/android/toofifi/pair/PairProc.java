/*
 * Pairs the phone with an attached USB device over bulk transfers, then pushes the ptb, usb_proc,
 * config.ini and papaui files to it as needed, showing progress in a floating overlay and through
 * the static MirrorInterfaceHolder callback. Pair events arrive on the static pairQueue, and one
 * PairEventThread takes each: it opens the device with initUsbContext, runs procPairEvent, then
 * closes the link again. procPairEvent asks for the device config, sends a pair command, reads the
 * reply and sends files page by page through sendFile and sendFileData2, building every frame with
 * fillCommandHeader in the shared commandBuffer. The worker thread posts numeric stage codes to
 * stageHandler and progressHandler, which do the overlay and callback work on the thread whose
 * Looper created them. pairStatus, guarded by statusLock, lets another thread stop a file send
 * that is under way.
 */
package com.android.toofifi.pair;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.toofifi.R;
import com.android.toofifi.app.AppContext;
import com.android.toofifi.common.AppLog;
import com.android.toofifi.common.AppState;
import com.android.toofifi.common.PairEventPool;
import com.android.toofifi.bean.PairEventInfo;
import com.android.toofifi.util.FileUtil;
import com.android.toofifi.util.LicenseUtil;
import com.android.toofifi.util.StoragePaths;
import com.android.toofifi.sdk.MirrorInterfaceHolder;
import com.android.toofifi.service.PlayService;
import com.android.toofifi.view.overlays.FloatingActionButton;
import com.android.toofifi.view.widget.NumberProgressBar;
import com.torsavel.sdk.api.TFFPapaMirrorCallBackInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance owns one USB link, one pair thread and one set of counters and buffers, and reuses
 * them for every event it handles.
 */
public class PairProc {
  private static final String logTag = PairProc.class.getSimpleName();
  private static final String cidFilePath = StoragePaths.getDirectory() + "cid.txt";
  private final int maxProgress = 100;//最大进度 100
  /**
   * Sent bytes fill the progress range 0 to 96. ProgressThread then steps the value from 96 to
   * 100, and stage 1 jumps it straight to 100.
   */
  private final int progressThreshold = 96;//进度阈值
  /**
   * The denominator for progress: generateConfigFile2 sets it to the config.ini length, then
   * getTotalSizeAndUpdatePtbUsb2 adds the size of each file chosen for update.
   */
  private long totalSize = 0L;//总的发送的字节数据量
  private long sentBytes = 0L;//已经发送的数据量
  private int progress = 0;//当前发送进度
  private int lastProgress = 0;//上一次的发送进度
  /**
   * Only nextSeqNumber changes it, so the first value handed out is 2; after 5000 it wraps to 1.
   * resetCounters leaves it alone, so numbers keep rising from one event to the next.
   */
  private int seqNumber = 1;
  private int seqWrapLimit = 5000;
  /**
   * Starts at 5001, so nextCmdId first returns 5002; it wraps to 1 once it passes 10000.
   */
  private int cmdId = 5001;//命令计数器
  private int cmdIdLimit = 10000;//最大值
  /**
   * Loaded from R.raw.config in showPairDialog and merged under the fixed keys in generateSendMap;
   * sendExitMsg2 clears it and sets it to null.
   */
  public Map<String, String> configMap;//ini文件内容
  private Context context;
  private WindowManager.LayoutParams dialogLayoutParams;
  private TextView dialogTitle;
  private NumberProgressBar progressBar;
  private FloatingActionButton dialogFab;
  /**
   * initUsbContext sets these link fields and closeUsb clears them. Frames are sent on inEndpoint
   * (endpoint 1 of interface 2) and replies are read on outEndpoint (endpoint 0).
   */
  public UsbDeviceConnection usbConnection;
  public UsbEndpoint outEndpoint;
  public UsbEndpoint inEndpoint;
  public UsbInterface usbInterface;
  public UsbRequest usbRequest;
  /**
   * Every outgoing frame is one full 4096-byte transfer: header in bytes 0–29, payload from byte
   * 30. The buffer is reused, so bytes after a short payload still hold data from earlier frames.
   */
  byte[] commandBuffer = new byte[4096];
  /**
   * Every reply read is exactly 1024 bytes. The code reads the status from byte 28, the big-endian
   * payload length from bytes 26–27 and text or a result byte from byte 30.
   */
  byte[] responseBuffer = new byte[1024];
  public boolean outRequestReady = false;//outRequest是否初始化成功
  public boolean inRequestReady = false;//inRequest是否初始化成功
  /**
   * Read and written only through getPairStatus/setPairStatus under statusLock, because the pair
   * thread sets it while sendFileData2 checks it on every page.
   */
  public PairStatusEnum pairStatus = PairStatusEnum.NOTHING;
  public Lock statusLock = new ReentrantLock();
  /**
   * Created with the instance but started only by showPairDialog. A Thread can be started once, so
   * a second showPairDialog call on the same PairProc throws IllegalThreadStateException.
   */
  private PairEventThread pairEventThread = new PairEventThread();
  private int pairAttempts = 0;
  private int pairEventId = 0;

  public static void noOp() {
  }

  //用来存放待处理的配对事件
  public static BlockingQueue<PairEventInfo> pairQueue = new ArrayBlockingQueue<PairEventInfo>(4);

  /**
   * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
   * that constructs PairProc; that thread must have a Looper, and all UI work below runs on it.
   */
  private Handler progressHandler = new Handler() {
    @Override public final void handleMessage(Message msg) {
      switch (msg.what) {
        // Reports the progress field as it stands when the message is handled, not msg.arg1.
        // ProgressThread may already have raised the value by then.
        case 5:
          if (MirrorInterfaceHolder.callback != null) {
            MirrorInterfaceHolder.callback.onConfigProgress(progress);
          }
          break;
        // Last step after success: stage 1 posts this 500 ms after reporting 100, so the full bar
        // shows briefly before the overlay closes.
        case 6:
          if (progressBar != null) progressBar.setProgress(0);
          dismissDialog();
          noOp();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Receives stage codes from the pair thread: 0 shows the overlay, 1 means success, 2 and 1005
   * mean failure, 3 means progress, 7 means failure with a toast text, 1003 sets the waiting
   * title; the other codes do nothing.
   */
  private Handler stageHandler = new Handler() {
    @Override public final void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          showDialog();
          break;
        case 1:
          // Sets progress straight to 100 rather than waiting for ProgressThread, so the callback
          // sees completion even if the send stopped below 96.
          progress = maxProgress;
          Message progressMsg = progressHandler.obtainMessage();
          progressMsg.what = 5;
          progressMsg.arg1 = maxProgress;
          progressHandler.sendMessage(progressMsg);
          progressHandler.sendEmptyMessageDelayed(6, 500);
          break;
        // Both failure codes reset the bar and hide the overlay, then fall through into the no-op
        // branch of 1002 and leave through its break.
        case 2:
        case 1005:
          if (progressBar != null) progressBar.setProgress(0);
          dismissDialog();
        case 1002:
          noOp();
          break;

        case 3:
          // Below 96 the current value goes straight to the callback. At 96 or above a
          // ProgressThread takes over and walks the value to 100 in 200 ms steps.
          if (progress < progressThreshold) {
            if (MirrorInterfaceHolder.callback != null) 
              MirrorInterfaceHolder.callback.onConfigProgress(progress);
          } else {
            new ProgressThread().start();
          }
          break;
        case 4:
          noOp();
          break;
        case 1001:
          noOp();
          break;
        case 1004:
          noOp();
          break;
        case 7:
          if (progressBar != null) progressBar.setProgress(0);
          dismissDialog();
          // msg.obj must be a String, because the cast would throw for any other type; the pair
          // thread puts a fixed text here when procPairEvent returns 5 or 6.
          String info = (String) msg.obj;
          Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
          break;

        case 1003:
          // Only the landscape layout assigns dialogTitle, so in portrait it stays null and this
          // step does nothing.
          if (dialogTitle != null) dialogTitle.setText(R.string.pair_waiting);
          break;
        default:
          break;
      }
    }
  };

  /**
   * LicenseUtil is set up with the app's private files directory, the same directory where
   * generateConfigFile2 later writes config.ini.
   */
  public PairProc(Context c) {
    context = c;
    LicenseUtil.init(context.getFilesDir().toString(), context);
  }

  /**
   * Must run before any pairing. It loads configMap, starts the pair thread and builds the hidden
   * overlay that stage 0 later shows. It always returns 0.
   */
  public final int showPairDialog() {
    String rawConfigContent = FileUtil.readRawText(context, R.raw.config);
    configMap = FileUtil.parseConfig(rawConfigContent);
    pairEventThread.start();
    View dialogContentLayout;
    // Landscape uses the pair_dialog layout and takes both overlay dimensions from dimens
    // resources. Portrait uses the pair_dialog_shu layout, which has no title lookup.
    if (AppState.screenWidth > AppState.screenHeight) {
      Log.e("guangao", "pair dialog in hengping");
      dialogContentLayout = LinearLayout.inflate(context, R.layout.pair_dialog, null);
      dialogTitle =(TextView) dialogContentLayout.findViewById(R.id.dialog_title);
      dialogTitle.setText(R.string.pair_waiting);
      progressBar = (NumberProgressBar) dialogContentLayout.findViewById(R.id.number_progress_bar);
      dialogLayoutParams = FloatingActionButton.FloatingActionButtonBuilder.create(context);
      dialogLayoutParams.width = context.getResources().getDimensionPixelOffset(R.dimen.pair_dialog_width);
      dialogLayoutParams.height = context.getResources().getDimensionPixelOffset(R.dimen.pair_dialog_height);

      dialogFab = new FloatingActionButton.FloatingActionButtonBuilder(context).setDefaults()
          .withContentView(dialogContentLayout).setAnimated().withLayoutParams(dialogLayoutParams)
          .build();
      // The overlay only shows progress, so taps on it are switched off.
      dialogFab.setClickable(false);
    } else {
      Log.e("guangao", "pair dialog in shuping");
      dialogContentLayout =
          LinearLayout.inflate(context, R.layout.pair_dialog_shu, null);
      progressBar = (NumberProgressBar) dialogContentLayout.findViewById(R.id.number_progress_bar);
      dialogLayoutParams = FloatingActionButton.FloatingActionButtonBuilder.create(context);
      // Portrait width is 55% of the screen width; for example, 1080 px wide gives (int)(594.0) =
      // 594 px.
      dialogLayoutParams.width = (int) (AppState.screenWidth * 0.55);
      dialogLayoutParams.height = context.getResources().getDimensionPixelSize (R.dimen.pair_dialog_height);

      dialogFab = new FloatingActionButton.FloatingActionButtonBuilder(context).setDefaults()
          .withContentView(dialogContentLayout).setAnimated().withLayoutParams(dialogLayoutParams)
          .build();
      dialogFab.setClickable(false);
    }
    // Built hidden; it stays out of sight until procPairEvent posts stage 0 just before the first
    // file send.
    hideDialog();
    return 0;
  }

  private void hideDialog() {
    if (dialogFab != null) dialogFab.setVisibility(View.GONE);
  }

  public final Handler getStageHandler() {
    return stageHandler;
  }

  /**
   * Sends page_count frames of one file. Returns 0 when all are sent, 1 when pairStatus left
   * PAIRING, 2 when a transfer was not 4096 bytes and 3 when a read gave no data. Every nonzero
   * path first posts stage 2 to close the overlay.
   */
  private int sendFileData2(final byte cmd_id, final int page_count,
      final InputStream inputStream) {
    // 序列号
    final int seqIndex = nextSeqNumber();
    // rommer命令id
    final int cmdId = nextCmdId();
    for (int i = 1; i <= page_count; i++) {
      // 状态测试
      if (getPairStatus() != PairStatusEnum.PAIRING) {
        stageHandler.sendEmptyMessage(2);
        return 1;
      }
      // 休眠
      if (i % 5 == 0) SystemClock.sleep(15);
      // 读取buffer,注意fillCommandHeader(...)里面直接使用了commandBuffer
      int readLen = FileUtil.readChunk(inputStream, commandBuffer);
      if (readLen <= 0) {
        stageHandler.sendEmptyMessage(2);
        return 3;
      }
      // Command length is the payload plus 8. For example, a 4000-byte chunk gives command_len
      // 4008 and payload_len 4000.
      fillCommandHeader(commandBuffer, seqIndex, page_count, i,//
          8 + readLen, cmd_id, cmdId, readLen);
      // 发送数据
      int outResult = usbConnection.bulkTransfer(inEndpoint, commandBuffer,
          4096,
          30000);

      if (outResult == 4096) {
        sentBytes += outResult;
        // Each frame counts as 4096 bytes even when the file is smaller, so sentBytes can pass the
        // estimate. Raising totalSize to match keeps progress at or below 96. For example,
        // totalSize 5000 and two frames give 8192, so totalSize becomes 8192 and progress 96.
        if (totalSize < sentBytes) totalSize = sentBytes;
        // Example: totalSize 40960 after 2 frames is 8192 × 96 / 40960 = 19. Stage 3 is posted
        // only when the whole-percent value changes, so small steps post nothing.
        progress = (int) (sentBytes * progressThreshold / totalSize);//进度计数
        if (progress != lastProgress) {
          lastProgress = progress;
          stageHandler.sendEmptyMessage(3);
        }
      } else {
        Log.e("pair", "sendFileData(), call mUsbDeviceConnection send data is failed."
            + "nSendCount=" + outResult + ",outResult is not 4096");
        AppLog.write(Log.WARN, "sendFileData(), call mUsbDeviceConnection send data is failed."
            + "nSendCount=" + outResult + ",outResult is not 4096");
        stageHandler.sendEmptyMessage(2);
        return 2;
      }
    }
    return 0;
  }

  /**
   * Opens the source chosen by the command id, splits it into pages and sends them. Returns 0 on
   * success, 1 if config.ini cannot be opened and 2 for any send failure.
   */
  private int sendFile(byte cmdId, int resId, String fileName) {
    InputStream in = null;
    int fileSize = 0;
    int pageCount = 0;
    int ret = 0;
    // 62 reads config.ini from the app's private files, where generateConfigFile2 wrote it; 63 and
    // 64 read raw resources; 91 prefers the copy on the sdcard and otherwise reads the raw
    // resource.
    if (cmdId == 62) {
      try {
        in = context.openFileInput(fileName);
        fileSize = in.available();
      } catch (IOException e) {
        e.printStackTrace();
        return 1;
      }
    } else if (cmdId == 63 || cmdId == 64) {
      in = context.getResources().openRawResource(resId);
      fileSize = FileUtil.getRawSize(context, resId);
    } else if (cmdId == 91) {
      in = FileUtil.openSdcardPapaUi();//先判断sdcard下有没有papaui.zip.如果没有才读取内部的资源
      if (in != null) {//存在
        Log.e("pair", "papaui from sdcard mInputStream=" + in);
        try {
          // If available() throws here, fileSize stays 0 and the page count is worked out from 0.
          fileSize = in.available();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {//读取内部的资源
        in = context.getResources().openRawResource(resId);
        fileSize = FileUtil.getRawSize(context, resId);
        Log.e("pair1", "papaui from raw mInputStream=" + in);
      }
    }
    // The page count comes from the byte size alone; sendFileData2 then sends exactly that many
    // frames, and stops with code 3 if the stream ends first.
    pageCount = FileUtil.countPackets(fileSize);
    ret = sendFileData2(cmdId, pageCount, in);
    // Every send failure code (1, 2 or 3) becomes 2, so callers cannot tell why the send stopped.
    ret = (ret == 0) ? 0 : 2;
    try {
      if (in != null) in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * @return 0-ok<br>
   * 1-get ptb size failed<br>
   * 2-get usb size failed<br>
   * 3-get papaui size failed<br>
   */
  private int getTotalSizeAndUpdatePtbUsb2(final PairFlags pf) {
    // Adds the size of each file chosen for update to totalSize, which already holds the
    // config.ini length. Returns 1, 2 or 3 for the first file whose size read fails, or 0. The
    // papaui size comes from the sdcard copy when there is one, matching the file sendFile will
    // read.
    if (1 == pf.ptbUpdate) {
      try {
        totalSize +=
            context.getResources().openRawResource(R.raw.ptb).available();
      } catch (IOException e) {
        e.printStackTrace();
        return 1;
      }
    }
    if (1 == pf.usbProcUpdate) {
      try {
        totalSize += context.getResources().openRawResource(R.raw.usb_proc).available();
      } catch (IOException e) {
        e.printStackTrace();
        return 2;
      }
    }
    if (1 == pf.papaUiUpdate) {
      try {
        if (FileUtil.openSdcardPapaUi() != null) {//sdcard下的papaui
          totalSize += FileUtil.openSdcardPapaUi().available();
        } else {//raw下的papaui
          totalSize += context.getResources().openRawResource(R.raw.papaui).available();
        }
      } catch (IOException e) {
        e.printStackTrace();
        return 3;
      }
    }
    Log.e("pair", "getTotalSizeAndUpdatePtbUsb(), totalSize=" + totalSize);
    return 0;
  }

  /**
   * 初始化mUsbDeviceConnection/mUsbInterface等usb通信相关的上下文
   *
   * @return 0-ok<br>
   * 1-mUsbDeviceConnection is null<br>
   * 2-interface count mismatch<br>
   * 3-interface is null<br>
   * 4-end point is null<br>
   * 5-claim interface is fail<br>
   */
  private int initUsbContext(UsbDevice mUsbDevice) {
    // Starts from 1 so that a failed openDevice, which returns null, falls through to the
    // no-connection code.
    int rstCode = 1;
    usbConnection = AppContext.get().usbHelper.usbManager.openDevice(mUsbDevice);
    if (usbConnection != null) {
      int interfaceCount = mUsbDevice.getInterfaceCount();
      Log.e(logTag, "initUsbContext() info, interfaceCount=." + interfaceCount);
      // The device must have at least three interfaces because the code uses index 2. With two or
      // fewer, the just-opened connection is closed here before returning 2.
      if (interfaceCount <= 2) {
        usbConnection.close();
        rstCode = 2;
      } else {
        int interfaceId = 2;
        Log.e(logTag, "initUsbContext() info," + "interfaceId=." + interfaceId + ","
            + "interfaceCount=." + interfaceCount);

        // On codes 3, 4 and 5 the connection stays open here. The caller runs closeUsb right after
        // any nonzero result.
        usbInterface = mUsbDevice.getInterface(interfaceId);
        if (usbInterface == null) {
          rstCode = 3;
          Log.e(logTag, "initUsbContext() failed, mUsbInterface == null. rstCode=" + rstCode);
        } else {
          outEndpoint = usbInterface.getEndpoint(0);
          inEndpoint = usbInterface.getEndpoint(1);
          if (outEndpoint == null || inEndpoint == null) {
            rstCode = 4;
          } else {
            // force=true lets Android detach a kernel driver bound to the interface, so the claim
            // can succeed while that driver holds it.
            if (!usbConnection.claimInterface(usbInterface, true)) {
              rstCode = 5;
            } else {
              // Both ready flags come from initialize calls on this one UsbRequest. Only
              // bulkTransfer moves data in this code, so the flags do not affect the result code.
              usbRequest = new UsbRequest();
              outRequestReady = usbRequest.initialize(usbConnection, outEndpoint);
              inRequestReady = usbRequest.initialize(usbConnection, inEndpoint);
              rstCode = 0;
            }
          }
        }
      }
    }
    return rstCode;
  }

  /**
   * generate config.ini file
   *
   * @return 0-ok<br>
   * 1-a key is null<br>
   * 2-save file failed<br>
   */
  private int generateConfigFile2(Map<String, String> map) {
    // Writes the map as ini text to config.ini in the app's files directory. Returns 1 at the
    // first null key, 2 when saving fails and 0 on success.
    int returnCode = 0;
    StringBuilder configContent = new StringBuilder();
    ArrayList<String> keyStringArray = FileUtil.getKeys(map);
    int size = keyStringArray.size();
    for (int i = 0; i < size; i++) {
      String key = keyStringArray.get(i);
      if (key == null) {
        returnCode = 1;
        return returnCode;
      }
      // Keys holding "[" or "]" are written alone as section headers, so map entries for sections
      // need no value. Every other key becomes a key=value line.
      if (key.contains("[") || key.contains("]")) {
        configContent.append(key + "\n");
      } else {
        configContent.append(key + "=" + map.get(key) + "\n");
      }
    }
    // trim() removes the newline after the last line and any leading or trailing whitespace, so
    // the file length does not count the final line break.
    configContent = new StringBuilder(configContent.toString().trim());//去除字符串行后的空格
    Log.e("pair","generateConfigFile(), configContent length=" + configContent.length());
    if (!LicenseUtil
        .saveFile(context.getFilesDir().getAbsolutePath() + "/" + "config.ini", configContent.toString())
        ) {
      Log.e("pair","generateConfigFile() call  LicenseUtil.saveFile() failed," +
          "rstCode=2");
      AppLog.write(Log.WARN,"generateConfigFile() call  LicenseUtil.saveFile() failed,"
          + "rstCode=2");
      returnCode = 2;
    } else {
      returnCode = 0;
      File fileConfig = new File(context.getFilesDir().getAbsolutePath() + "/config.ini");
      // Assigns rather than adds, so every event's size total starts from the config.ini length.
      // This works only because resetCounters ran before the event.
      totalSize = fileConfig.length();
    }
    return returnCode;
  }

  /**
   * Writes the 30-byte frame header into data and leaves the payload from byte 30 untouched. Bytes
   * 2–13 stay zero and every 16-bit field is big-endian, with the high byte first.
   */
  private static void fillCommandHeader(byte[] data, int seq_index, int page_count, int page_index,
      int command_len, byte cmd_id, int cmd_counter, int payload_len) {
    // 保留字段清零
    for (int i = 0; i < 30; i++) {
      data[i] = 0;
    }
    // 帧头
    data[0] = 6;
    data[1] = 114;
    // 序列号
    data[14] = (byte) ((seq_index >> 8) & 0xFF);
    data[15] = (byte) (seq_index & 0xFF);
    // 包的总页数
    data[16] = (byte) ((page_count >> 8) & 0xFF);
    data[17] = (byte) (page_count & 0xFF);
    // 当前包的页序号
    data[18] = (byte) ((page_index >> 8) & 0xFF);
    data[19] = (byte) (page_index & 0xFF);
    // 当前包的有效数据长度
    data[20] = (byte) ((command_len >> 8) & 0xFF);
    data[21] = (byte) (command_len & 0xFF);
    //标志：返回消息、有效负载加密方式
    data[22] = (byte) 0xFF;
    // command_id
    data[23] = (byte) (cmd_id);
    // command_counter id
    data[24] = (byte) ((cmd_counter >> 8) & 0xFF);
    data[25] = (byte) (cmd_counter & 0xFF);
    // 当前包的可变数据长度
    data[26] = (byte) ((payload_len >> 8) & 0xFF);
    data[27] = (byte) (payload_len & 0xFF);
    // 返回消息安全标志
    data[28] = 1;
    // 标志验签方式
    if (cmd_id == 61) {
      data[29] = 2;//在命令--cmd_id="0x3d"的发送phone的md5的检验时候,置为md5检验，即2
    } else {
      data[29] = 0;
    }
  }

  /**
   * The null checks let it run when nothing is open, as the pair thread does before every
   * initUsbContext call. The request is closed before the connection it was set up on.
   */
  private void closeUsb() {
    outRequestReady = false;
    inRequestReady = false;
    if(usbRequest != null) {
      usbRequest.close();
      usbRequest = null;
    }
    if (inEndpoint != null) inEndpoint = null;
    if (outEndpoint != null) outEndpoint = null;
    if (usbInterface != null) usbInterface = null;
    if (usbConnection != null) {
      usbConnection.close();
      usbConnection = null;
    }
  }

  /**
   * 获取下一个cmdId
   */
  private int nextCmdId() {
    // Increments first, then wraps past 10000 to 1, so the value returned is always between 1 and
    // 10000.
    cmdId++;
    if (cmdId > cmdIdLimit) {
      cmdId = 1;
    }
    return cmdId;
  }

  /**
   * 获取下一个SeqNumber
   */
  private int nextSeqNumber() {
    // Increments first, then wraps past 5000 to 1, so the value returned is always between 1 and
    // 5000 and fits the 16-bit header field.
    seqNumber++;
    if (seqNumber > seqWrapLimit) {
      seqNumber = 1;
    }
    return seqNumber;
  }

  /**
   * Fills sendMap with the keys for config.ini and writes the file. Returns 0 on success, 1 if no
   * callback is set, 3 if the app gave no SSID or password and 5 if the file could not be written.
   */
  private int generateSendMap(Map<String, String> sendMap) {
    int rst = 0;
    TFFPapaMirrorCallBackInterface.WifiApInfo apinfo = new TFFPapaMirrorCallBackInterface.WifiApInfo();
    if(MirrorInterfaceHolder.callback == null){
      AppLog.info(logTag,"generateSendMap() failed, rstCode=1");
      rst = 1;
    }else{
      //向解码器app请求ssid,pwd,ip等  获取结果在apinfo中
      Log.e(logTag,"generateSendMap() info,before get ssid,pwd,ip,userid from app."
          + "mWifiApInfo=" + apinfo);
      // The callback fills apinfo in place. The fields are read right after the call returns, so
      // it must fill them before returning.
      MirrorInterfaceHolder.callback.reuquestConfigUsbDevice(apinfo);
      Log.e(logTag,"generateSendMap() info,after get ssid,pwd,ip,userid from app."
          + "mWifiApInfo=" + apinfo);

      String deviceId = PlayService.softwareInfo;
      String ssid = apinfo.ssid;//wifi热点名称
      String pwd = apinfo.pwd;//wifi热点密码
      String userid = apinfo.user;
      boolean is_need_user_vertification = apinfo.is_need_user_verification;
      Log.e(logTag,"generateSendMap() info,after get ssid,pwd,ip,userid from app."
          + "ssid=" + ssid + "; pwd=***; app_uuid=" + deviceId
          + "; user=" + userid + "; is_need_user_verification=" + is_need_user_vertification);
      // Both SSID and password must be non-empty. On failure stage 1005 closes the overlay and the
      // callback gets code 3; procPairEvent then reports code 4 again for the same failure.
      if (null == ssid || ssid.isEmpty() || null == pwd || pwd.isEmpty()) {
        AppLog.info("pair","generateSendMap() failed, rstCode=3");
        stageHandler.sendEmptyMessage(1005);
        AppLog.info(logTag,"generateSendMap() failed, before call onConfigUsbDeviceFailed(). rstCode=3");
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(3);
        AppLog.info(logTag,"generateSendMap() failed, after call onConfigUsbDeviceFailed(). rstCode=3");
        rst = 3;
      } else {
        //与本地raw目录下的config.ini合并
        if(configMap!=null){
          // The raw config entries go in first, in their original order. The puts below then
          // replace values for matching keys, and a LinkedHashMap keeps a replaced key in its
          // first position.
          sendMap.putAll(configMap);
        }
        sendMap.put("SSID", ssid);
        sendMap.put("PassWord", pwd);
        sendMap.put("HostIp", "192.168.43.1");
        sendMap.put("ButtonIp", "192.168.43.11");
        sendMap.put("IsDHCP", "2");
        sendMap.put("Freq_active_tag", "2");
        sendMap.put("ServerId", deviceId);
        sendMap.put("ClientId", "0");
        sendMap.put("PTBSoftware", "3.4.1.15");
        sendMap.put("USBProcSoftware", "3.4.1.15");
        sendMap.put("Quality", "0");
        sendMap.put("FrameInterval", "40");
        sendMap.put("user", "null");
        sendMap.put("isusercheck", "false");

        //生成config.ini
        int call_code = generateConfigFile2(sendMap);
        if (call_code != 0) {
          AppLog.info("pair","generateSendMap() call  generateConfigFile(sendConfigMap) failed,"
              + " rstCode=5; call_code=" + call_code);
          stageHandler.sendEmptyMessage(2);
          if (MirrorInterfaceHolder.callback != null) {
            AppLog.info(logTag,"generateSendMap() call generateConfigFile(sendConfigMap) failed, "+
                "before call onConfigUsbDeviceFailed(). rstCode=5");
            MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(4);
            AppLog.info(logTag,"generateSendMap() call generateConfigFile(sendConfigMap) failed, "+
                "after call onConfigUsbDeviceFailed(). rstCode=5");
          }
          rst = 5;
        }else{// generate ini file success
          rst = 0;
        }
      }
    }
    //返回值,0表示成功
    return rst;
  }

  /**
   * 与usb设备配对: 生成配置文件, 按需发送ptb/usb_proc/config/papaui文件
   *
   * @return 0-ok, 其他-失败的步骤
   */
  private int procPairEvent() {
    // Each failure returns its own code: 1 map, 2 and 3 config exchange, 4 and 5 UI checks, 6 to 8
    // pair command, 9 sizes, 10 to 17 file sends and their replies, 18 to 20 end notice. Most
    // failures also call onConfigUsbDeviceFailed.
    int rstCode = 0;
    PairProc.PairFlags upFlags = new PairFlags();
    Map<String,String> recMap = new LinkedHashMap<String, String>();
    Map<String,String> sendMap = new LinkedHashMap<String, String>();

    int call_code = generateSendMap(sendMap);
    if (call_code != 0) {
      rstCode = 1;
      Log.e("pair","procPairEvent() call generateSendMap(sendConfigMap) failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      AppLog.write(Log.WARN,"procPairEvent() call generateSendMap(sendConfigMap) failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call generateSendMap(sendConfigMap) failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(4);
        AppLog.info(logTag,"procPairEvent() call generateSendMap(sendConfigMap) failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }

    //-------获取设备端配置文件
    int seqIndex = nextSeqNumber();
    int cmdId = nextCmdId();
    // 填充命令头
    fillCommandHeader(commandBuffer, seqIndex, 1, 1,
        8,
        (byte) 60, cmdId, 0);
    int sendCount = 0;
    // Only this first send checks for a null connection. A null connection leaves sendCount at 0,
    // which fails the 4096 test with code 2.
    if (usbConnection != null) {
      sendCount = usbConnection.bulkTransfer(
          inEndpoint,commandBuffer,4096, 30000);
    }
    if (sendCount != 4096) {
      rstCode = 2;
      Log.e("pair", "procPairEvent() call sendGetConfigFileToUsb(sendConfigMap) failed,"
          + " rstCode=" + rstCode + "; call_code=1");
      AppLog.write(Log.WARN, "procPairEvent() call sendGetConfigFileToUsb(sendConfigMap) failed,"
          + " rstCode=" + rstCode + "; call_code=1");
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call sendGetConfigFileToUsb(sendConfigMap) failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(5);
        AppLog.info(logTag,"procPairEvent() call sendGetConfigFileToUsb(sendConfigMap) failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    // 接收
    int recCount = usbConnection.bulkTransfer(
        outEndpoint, responseBuffer, 1024, 30000);
    // Every reply must fill all 1024 bytes; a shorter read or a negative error fails here with
    // code 3.
    if (recCount != 1024) {
      rstCode = 3;
      Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() failed,"
          + " rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() failed,"
          + " rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(5);
        AppLog.info(logTag,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }

    
    //-------获取配置文件信息
    String recConfigString = new String(responseBuffer, 30, 994);
    Log.e("pair","procPairEvent(), receive ConfigFile:" + "\n" + recConfigString);
    recMap = FileUtil.parseConfig(recConfigString);
    //手机端的完整版本号
    String configPtbVersion = sendMap.get("PTBSoftware");
    //设备端的完整版本号
    String recPtbVersion = recMap.get("PTBSoftware");
    String configUsbVersion = sendMap.get("USBProcSoftware");
    String recUsbVersion = recMap.get("USBProcSoftware");
    //版本号根据版本是否相同进行置位或者不置位
    //     bit0:config文件是否有效
    //     bit1:ptb文件是否更新
    //     bit2:usb处理程序是否更新
    //     bit3:UI文件是否更新
    byte pairOrNotResult;
    // Builds the bitmask: bit0 is always set, and bit1, bit2 and bit3 mark ptb, usb_proc and UI
    // updates. For example, equal PTB, different USB and a UI file present give 1 + 4 + 8 = 13. A
    // missing device version counts as different.
    if (null != recPtbVersion && recPtbVersion.equals(configPtbVersion)) {
      pairOrNotResult = 1;
    } else {
      pairOrNotResult = 3;
      upFlags.ptbUpdate = 1;//置位ptb更新
    }
    if (null == recUsbVersion || !recUsbVersion.equals(configUsbVersion)) {
      pairOrNotResult += 4;//USB_PROC_UPDATE_BIT
      upFlags.usbProcUpdate = 1;//置位usb_proc更新
    }
    // An sdcard UI archive that fails its check stops pairing with 4, before any pair command is
    // sent and without a callback.
    if (FileUtil.checkSdcardPapaUi() == 0) {//sdcard下有文件
      if (FileUtil.verifySdcardPapaUi() != 0) {
        AppLog.info("pair", "procPairEvent() pair failed, papaui.zip file not exist.");
        return 4;
      }
      pairOrNotResult += 8;//UI_UPDATE_BIT 置位papaUi更新
      upFlags.papaUiUpdate = 1;
    } else if (R.raw.papaui != 0) {//raw下有文件
      // A zero resource id counts as a missing md5 file here, and the method returns 5; the pair
      // thread answers 5 with stage 7 and a toast.
      if (R.raw.papaui_md5 == 0) {//raw下文件的MD5校验文件
        AppLog.info("pair", "procPairEvent() pair failed, papaui.zip.md5 file not exist in raw");
        return 5;
      }
      pairOrNotResult += 8;//置位papaUi更新
      upFlags.papaUiUpdate = 1;
    }
    Log.e("pair","procPairEvent(), receive pair_status=" + pairOrNotResult);
    //-------发送pair或non_pair命令
    seqIndex = nextSeqNumber();
    cmdId = nextCmdId();
    //发送papaui_md5和pairmd5头
    String pairResultContent = FileUtil.readRawText(context ,R.raw.pairmd5);
    String papaui_md5 = FileUtil.readSdcardMd5();//sdcard下
    Log.e("pair","sendPairOrNotCmd() papaui_md5 from sdcard=" + papaui_md5);
    if (null != papaui_md5 && FileUtil.checkSdcardPapaUi() == 0) {
      pairResultContent += papaui_md5;
    } else {
      papaui_md5 = FileUtil.readRawText(context ,R.raw.papaui_md5);//raw下
      Log.e("pair","sendPairOrNotCmd() papaui_md5 from raw=" + papaui_md5);
      if (null != papaui_md5) {
        pairResultContent += papaui_md5;
      }
    }
    Log.e("pair","sendPairOrNotCmd() md5Content=" + pairResultContent);
    byte[] pairContentByteArray = pairResultContent.getBytes();
    int pairContentLength = pairContentByteArray.length;
    // Payload is the status byte plus the text bytes. For example, 64 text bytes give
    // payloadLength 65 and command_len 73. The text lands after byte 31, so 4065 bytes at most fit
    // in the buffer.
    int payloadLength = 1/*pair_or_not_result*/ + pairContentLength;
    fillCommandHeader(commandBuffer, seqIndex, 1, 1,
        8 + payloadLength, (byte) 61, cmdId,
        payloadLength);
    commandBuffer[30] = pairOrNotResult;
    System.arraycopy(pairContentByteArray, 0,
        commandBuffer, 31,
        pairContentLength);
    int call_code_bulk =
        usbConnection.bulkTransfer(inEndpoint,commandBuffer,4096, 30000) != 4096 ? 1 : 0;
    if (call_code_bulk != 0) {
      rstCode = 6;
      Log.e("pair","procPairEvent() call sendPairOrNotCmd(pair_status) failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code_bulk);
      AppLog.write(Log.WARN,"procPairEvent() call sendPairOrNotCmd(pair_status) failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code_bulk);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call sendPairOrNotCmd(pair_status) failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() call sendPairOrNotCmd(pair_status) failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    //-------接收pairOrNot应答
    recCount = usbConnection.bulkTransfer(
        outEndpoint, responseBuffer, 1024, 30000);
    if (recCount != 1024) {
      rstCode = 7;
      Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive PairOrNotCmd response failed,"
          + " rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive PairOrNotCmd response failed,"
          + " rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call  mUsbDeviceConnection.bulkTransfer() to receive PairOrNotCmd response failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive PairOrNotCmd response failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    int pairOrNotResultLen = 0;
    // Byte 28 of the reply must be 1; any other value stops pairing with code 8.
    if (1 != responseBuffer[28]) {//返回消息安全标志
      rstCode = 8;
      Log.e("pair","procPairEvent() failed, (1 != pairOrNotResult) "
          + " rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() failed, (1 != pairOrNotResult) "
          + " rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() failed, (1 != pairOrNotResult), "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() failed, (1 != pairOrNotResult), "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    } else {
      // Builds the length from the reply's big-endian bytes 26–27, and the only value tested below
      // is 1.
      pairOrNotResultLen = (responseBuffer[26] << 8) + responseBuffer[27];
    }

    pairOrNotResult = responseBuffer[30];
    Log.e("pair","procPairEvent() pairOrNotResultLen=" + pairOrNotResultLen
        + ",pair_status=" + pairOrNotResult);
    // A one-byte reply lets the device choose updates: bits 1, 2 and 3 of byte 30. For example, 13
    // (binary 1101) gives ptb 0, usb_proc 1 and UI 1. Any other length forces ptb and usb_proc and
    // skips the UI.
    if (1 == pairOrNotResultLen) {
      upFlags.ptbUpdate = (pairOrNotResult >> 1) & 1;
      upFlags.usbProcUpdate = (pairOrNotResult >> 2) & 1;
      upFlags.papaUiUpdate = (pairOrNotResult >> 3) & 1;
    } else {//bit0-bit3
      upFlags.ptbUpdate = 1;
      upFlags.usbProcUpdate = 1;
      upFlags.papaUiUpdate = 0;
    }
    //获取要发送的文件大小
    call_code = getTotalSizeAndUpdatePtbUsb2(upFlags);
    if (call_code != 0) {
      rstCode = 9;
      Log.e("pair","procPairEvent() call getTotalSizeAndUpdatePtbUsb() failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      AppLog.write(Log.WARN,"procPairEvent() call getTotalSizeAndUpdatePtbUsb() failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call getTotalSizeAndUpdatePtbUsb() failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() call getTotalSizeAndUpdatePtbUsb() failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }

    //-------设置其他文件
    //显示进度框
    stageHandler.sendEmptyMessage(0);
    //发送ptb文件
    if (1 == upFlags.ptbUpdate) {
      // Files go in a fixed order — ptb, usb_proc, config.ini, UI — each followed by one 1024-byte
      // reply. Only the reply's length is checked, never its content.
      call_code = sendFile((byte) 63, R.raw.ptb, "");
      if (call_code != 0) {
        rstCode = 10;
        Log.e("pair", "procPairEvent() call sendPtbFileCmd() failed," + " rstCode=" + rstCode + "; call_code=" + call_code);
        AppLog.write(Log.WARN, "procPairEvent() call sendPtbFileCmd() failed," + " rstCode=" + rstCode + "; call_code="
            + call_code);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag, "procPairEvent() call sendPtbFileCmd() failed, " + "before call onConfigUsbDeviceFailed(). " + "rstCode="
              + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag, "procPairEvent() call sendPtbFileCmd() failed, " + "after call onConfigUsbDeviceFailed(). " + "rstCode="
              + rstCode);

        }
        return rstCode;
      }
      //接收ptb文件应答
      recCount = usbConnection.bulkTransfer(
          outEndpoint, responseBuffer, 1024, 30000);
      if (recCount != 1024) {
        rstCode = 11;
        Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendPtbFileCmd response failed,"
            + " rstCode=" + rstCode);
        AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendPtbFileCmd response failed,"
            + " rstCode=" + rstCode);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag,"procPairEvent() receive sendPtbFileCmd response failed, "+
              "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag,"procPairEvent() receive sendPtbFileCmd response failed, "+
              "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        }
        return rstCode;
      }
    }

    //发送usbproc文件
    if (1 == upFlags.usbProcUpdate) {
      call_code = sendFile((byte) 64,
          R.raw.usb_proc, "");
      if (call_code != 0) {
        rstCode = 12;
        Log.e("pair","procPairEvent() call sendUsbFileCmd() failed,"
            + " rstCode=" + rstCode + "; call_code=" + call_code);
        AppLog.write(Log.WARN,"procPairEvent() call sendUsbFileCmd() failed,"
            + " rstCode=" + rstCode + "; call_code=" + call_code);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag,"procPairEvent() call sendUsbFileCmd() failed, "+
              "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag,"procPairEvent() call sendUsbFileCmd() failed, "+
              "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        }
        return rstCode;
      }
      //接收usbproc文件应答
      recCount = usbConnection.bulkTransfer(
          outEndpoint, responseBuffer, 1024, 30000);
      if (recCount != 1024) {
        rstCode = 13;
        Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendUsbFileCmd response failed,"
            + " rstCode=" + rstCode);
        AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendUsbFileCmd response failed,"
            + " rstCode=" + rstCode);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag,"procPairEvent() receive sendUsbFileCmd response failed, "+
              "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag,"procPairEvent() receive sendUsbFileCmd response failed, "+
              "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        }
        return rstCode;
      }
    }

    //发送config.ini
    call_code = sendFile((byte) 62, 0, "config.ini");
    // config.ini is sent on every successful pass, whatever the version check decided.
    if (call_code != 0) {
      rstCode = 14;
      Log.e("pair","procPairEvent() call sendConfigFileCmd() failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      AppLog.write(Log.WARN,"procPairEvent() call sendConfigFileCmd() failed,"
          + " rstCode=" + rstCode + "; call_code=" + call_code);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call sendConfigFileCmd() failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() call sendConfigFileCmd() failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    //接收config.ini应答
    recCount = usbConnection.bulkTransfer(
        outEndpoint, responseBuffer, 1024, 30000);
    if (recCount != 1024) {
      rstCode = 15;
      Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendConfigFileCmd response failed,"
          + " rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendConfigFileCmd response failed,"
          + " rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() receive sendConfigFileCmd response failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() receive sendConfigFileCmd response failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }

    //发送ui配置文件
    Log.e("pair", "procPairEvent() isUpdatePapaUiFile=" + upFlags.papaUiUpdate);
    // Uses the raw UI resource id; sendFile still prefers the sdcard copy when one exists.
    if (1 == upFlags.papaUiUpdate) {
      call_code = sendFile((byte) 91, R.raw.papaui, "");
      if (call_code != 0) {
        rstCode = 16;
        Log.e("pair","procPairEvent() call sendPapaUiFileCmd() failed,"
            + " rstCode=" + rstCode + "; call_code=" + call_code);
        AppLog.write(Log.WARN,"procPairEvent() call sendPapaUiFileCmd() failed,"
            + " rstCode=" + rstCode + "; call_code=" + call_code);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag,"procPairEvent() call sendPapaUiFileCmd() failed, "+
              "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag,"procPairEvent() call sendPapaUiFileCmd() failed, "+
              "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        }
        return rstCode;
      }
      //接收UI文件应答
      recCount = usbConnection.bulkTransfer(outEndpoint,
          responseBuffer, 1024, 30000);
      if (recCount != 1024) {
        rstCode = 17;
        Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendPapaUiFileCmd response failed,"
            + " rstCode=" + rstCode);
        AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendPapaUiFileCmd response failed,"
            + " rstCode=" + rstCode);
        if (MirrorInterfaceHolder.callback != null) {
          AppLog.info(logTag,"procPairEvent() receive sendPapaUiFileCmd response failed, "+
              "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
          MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
          AppLog.info(logTag,"procPairEvent() receive sendPapaUiFileCmd response failed, "+
              "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        }
        return rstCode;
      }
    }

    //-------发送Pair End Notice
    //发送Pair结束包
    seqIndex = nextSeqNumber();
    // Closing command 65 carries no payload. Its reply is checked more loosely than the others
    // below.
    cmdId = nextCmdId();
    // 填充命令头
    fillCommandHeader(commandBuffer, seqIndex, 1, 1,
        8, (byte) 65, cmdId, 0);
    sendCount = usbConnection.bulkTransfer(
        inEndpoint, commandBuffer, 4096, 30000) != 4096 ? 1 : 0;
    if (sendCount != 0) {
      rstCode = 18;
      Log.e("pair","procPairEvent() call sendPairEndNoticeCmd() failed,"
          + " rstCode=" + rstCode + "; call_code=" + sendCount);
      AppLog.write(Log.WARN,"procPairEvent() call sendPairEndNoticeCmd() failed,"
          + " rstCode=" + rstCode + "; call_code=" + sendCount);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() call sendPairEndNoticeCmd() failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() call sendPairEndNoticeCmd() failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    //接收Pair结束包应答
    recCount = usbConnection.bulkTransfer(outEndpoint, responseBuffer,
        1024, 30000);
    // Only a negative result counts as failure here, so a short reply still goes on to the status
    // check.
    if (recCount < 0) {
      rstCode = 19;
      Log.e("pair","procPairEvent() call mUsbDeviceConnection.bulkTransfer() to " +
          "receive sendPairEndNoticeCmd response failed,"
          + " rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() call mUsbDeviceConnection.bulkTransfer() to receive sendPairEndNoticeCmd response failed,"
          + " rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() receive sendPairEndNoticeCmd response failed, "+
            "before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(6);
        AppLog.info(logTag,"procPairEvent() receive sendPairEndNoticeCmd response failed, "+
            "after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }

    //-------接收PairEnd Rsp
    byte pairEndNoticeResult = responseBuffer[28];
    Log.e("pair","procPairEvent() pairEndNoticeResult=" + pairEndNoticeResult);
    // Byte 28 of the end reply must be 1. This is the one failure that reports callback code 7.
    if (1 != pairEndNoticeResult) {
      rstCode = 20;
      Log.e("pair","procPairEvent() failed, (1 != pairEndNoticeResult)"
          + ", rstCode=" + rstCode);
      AppLog.write(Log.WARN,"procPairEvent() failed, (1 != pairEndNoticeResult)"
          + ", rstCode=" + rstCode);
      if (MirrorInterfaceHolder.callback != null) {
        AppLog.info(logTag,"procPairEvent() failed (1 != pairEndNoticeResult),"
            + " before call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
        MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(7);
        AppLog.info(logTag,"procPairEvent() failed (1 != pairEndNoticeResult),"
            + " after call onConfigUsbDeviceFailed(). rstCode=" + rstCode);
      }
      return rstCode;
    }
    // Both maps are cleared only on the success path; on early returns they are simply dropped.
    sendMap.clear();
    recMap.clear();

    return rstCode;
  }

  /**
   * Copies the value under the lock so the pair thread and other threads read a consistent status.
   */
  public final PairStatusEnum getPairStatus() {
    statusLock.lock();
    PairStatusEnum status = pairStatus;
    statusLock.unlock();
    return status;
  }

  /**
   * 关闭usb连接并通知配对线程退出
   */
  public final void sendExitMsg2() {
    // Sends an exit event (code 1) that stops the pair thread after any event already queued
    // before it. The thread closes USB itself when it takes this event.
    PairEventInfo pairInfo = PairEventPool.acquire();
    if (pairInfo == null) {
      Log.e(logTag, "PairProc sendExitMsg() failed. mPairEventInfo == null");
    } else {//当前状态停止
      pairInfo.code = 1;
      try {
        // offer() does not block: it returns false, with no exception, when the queue already
        // holds 4 events.
        pairQueue.offer(pairInfo);
      } catch (Exception pe) {
        pe.printStackTrace();
        PairEventPool.release(pairInfo);
      }
    }
    // Throws NullPointerException if configMap is already null, for example on a second call
    // before showPairDialog runs again.
    configMap.clear();
    configMap = null;
  }

  public final void setPairStatus(PairStatusEnum status) {
    statusLock.lock();
    pairStatus = status;
    statusLock.unlock();
  }

  /**
   * 重置计数器
   */
  public final void resetCounters() {
    // Clears only the progress counters. Sequence and command counters carry over, so frame
    // numbers keep rising across events.
    totalSize = 0;
    sentBytes = 0;
    progress = 0;
    lastProgress = 0;
  }

  public final void showDialog() {
    // The shared AppState.dialogShowing flag follows the overlay's visibility, so other code can
    // tell whether the pair overlay is up.
    AppState.dialogShowing = true;
    if (dialogFab != null) dialogFab.setVisibility(View.VISIBLE);
  }

  public final void dismissDialog() {
    AppState.dialogShowing = false;
    hideDialog();
  }

  /**
   * Moves NOTHING to PAIRING when a device link opens, then to PAIR_SUCCESS or PAIR_ERROR. Nothing
   * here sets it back to NOTHING.
   */
  public enum PairStatusEnum {
    NOTHING, PAIRING, PAIR_SUCCESS, PAIR_ERROR
  }

  /**
   * Handles queued events one at a time until an exit event arrives or AppState.running is no
   * longer 1. Every event is returned to PairEventPool on each path.
   */
  public final class PairEventThread extends Thread {
    PairEventInfo currentEvent = null;

    @Override
    public final void run() {
      int call_code_init = 0;
      // The running flag is checked only between events, so a thread blocked in take() waits until
      // the next event arrives.
      while (1 == AppState.running) {
        try {
          currentEvent = pairQueue.take();
        } catch (InterruptedException e) {
          currentEvent = null;
          e.printStackTrace();
          continue;
        }
        if (currentEvent == null) continue;
        // An exit event ends the loop, and with it the thread. A later pair event can only run on
        // a new PairProc.
        if (1 == currentEvent.code) {//退出事件
          closeUsb();//关闭usb连接
          resetCounters();//计数器清零
          PairEventPool.release(currentEvent);
          currentEvent = null;
          break;
        } else {
          // Clears counters and any link left from an earlier event before opening the new device.
          resetCounters();
          closeUsb();//关闭usb连接
          //初始化usb连接上下文
          call_code_init = initUsbContext(currentEvent.usbDevice);
          if (call_code_init != 0) {
            Log.e("pair", "ProcPairEventThread call initUsbContext() failed,"
                + " call_code=" + call_code_init);
            AppLog.write(Log.WARN,"ProcPairEventThread call initUsbContext() failed,"
                + " call_code=" + call_code_init);
            // An init failure closes the overlay through stage 2, closes the link and reports code
            // 2 to the callback, then waits for the next event.
            stageHandler.sendEmptyMessage(2);
            closeUsb();
            PairEventPool.release(currentEvent);
            currentEvent = null;
            if (MirrorInterfaceHolder.callback != null) {
              AppLog.info(logTag,"ProcPairEventThread call initUsbContext() failed, "
                  + "before call onConfigUsbDeviceFailed(). call_code=" + call_code_init);
              MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(2);
              AppLog.info(logTag,"ProcPairEventThread call initUsbContext() failed, "
                  + "after call onConfigUsbDeviceFailed(). call_code=" + call_code_init);
            }
            continue;
          }
          //设置当前状态为正在配对中
          setPairStatus(PairStatusEnum.PAIRING);
          //显示等待配对提示
          stageHandler.sendEmptyMessage(1003);
          pairAttempts = 0;
          pairEventId = currentEvent.count;
          //配对程序,判断更新哪些文件并发送
          int call_code2 = procPairEvent();
          // On success stage 1 shows 100 and closes the overlay after 500 ms; only then does the
          // callback hear of success.
          if (call_code2 == 0) {
            setPairStatus(PairStatusEnum.PAIR_SUCCESS);
            stageHandler.sendEmptyMessage(1);
            if (MirrorInterfaceHolder.callback != null) {
              Log.e("pair","ProcPairEventThread call procPairEvent() success,before call onConfigUsbDeviceSuccess");
              MirrorInterfaceHolder.callback.onConfigUsbDeviceSuccess();
              Log.e("pair","ProcPairEventThread call procPairEvent() success,after call onConfigUsbDeviceSuccess");
            }
          } else {
            Log.e("pair", "ProcPairEventThread call procPairEvent() failed,"
                + " rstCode=" + call_code2);
            AppLog.write(Log.WARN,"ProcPairEventThread call procPairEvent() failed,"
                + " rstCode=" + call_code2);
            setPairStatus(PairStatusEnum.PAIR_ERROR);
            // procPairEvent codes 5 (missing UI md5 resource) and 6 (pair command send failed)
            // show a toast through stage 7; every other failure closes the overlay through stage
            // 2.
            if (5 == call_code2 || 6 == call_code2) {
              Message msg = new Message();
              msg.obj = "papaui.zip.md5文件不存在!";
              msg.what = 7;
              stageHandler.sendMessage(msg);
            } else {
              stageHandler.sendEmptyMessage(2);
            }
          }
          // Runs after success or failure: the link is closed and the event released, so each
          // event opens its own USB connection.
          pairAttempts = 0;
          pairEventId = 0;
          resetCounters();
          closeUsb();//关闭usb连接
          PairEventPool.release(currentEvent);
          currentEvent = null;
        }
      }
    }
  }

  /**
   * 在进行update时的标志位
   */
  public final class PairFlags {
    //更新标志
    int ptbUpdate = 0;//ptb是否更新
    /**
     * Each flag is 0 or 1. procPairEvent sets them first from its own version checks, then
     * overwrites them from the device's reply to the pair command.
     */
    int usbProcUpdate = 0;//usb处理程序是否更新
    int papaUiUpdate = 0;//UI文件是否更新
  }

  /**
   * Started by stage 3 once progress reaches 96. It posts 96, 97, 98 and 99 at 200 ms intervals
   * while raising the field, and stops when it reaches 100, about 800 ms later.
   */
  private final class ProgressThread extends Thread {
    @Override public final void run() {
      while (progress < maxProgress) {//最大进度 100,到了最大值以后退出循环
        SystemClock.sleep(200);
        // Below 96 the loop only sleeps, waiting for the byte-based progress to reach the
        // threshold, and exits if stage 1 sets 100 first.
        if (progress >= progressThreshold) {//大于96后,使用线程计数
          Message msg = progressHandler.obtainMessage();
          msg.what = 5;
          msg.arg1 = progress;
          progressHandler.sendMessage(msg);
          progress++;
        }
      }
    }
  }
}
