/*
 * Runs a key check and upload test for up to four devices on serial slots 0 to 3, with every piece
 * of state held in per-slot arrays indexed by pos. Opening the link shows the passive prompt on
 * all slots, and a "passive_start" result sends the connect command. The device answers "nak",
 * which resets the slot and either asks for info at once or starts KeyTask polling for key
 * presses. After that, "report" frames mark keys, "info" merges fields and sends a query, and the
 * first "query" frame uploads the collected data. The upload result ends the slot and shows the
 * prompt again.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 被动模式
 */

public class SerialDexDelegateImplOld extends AbsSerialDexDelegate {

    /**
     * One map per slot. On "nak" it is cleared and refilled with the init params, then "info" and
     * "query" fields are merged in, and the whole map is the upload payload.
     */
    private HashMap<String, String>[] datasMap = new HashMap[]{new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};//设备端报的字段

    /**
     * These handlers post to the main looper, so KeyTask runs on the UI thread. Removing their
     * callbacks on "nak" and on close stops any pending poll for that slot.
     */
    private final Handler[] handlers = new Handler[]{new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper())};

    private final KeyTask[] keyTasks = new KeyTask[]{new KeyTask(0), new KeyTask(1), new KeyTask(2), new KeyTask(3)};//等待用户按键的任务
    private boolean[][] keys;   //用户的按键
    /**
     * Counts the one-second polls done per slot. It goes back to 0 when a key check ends or when
     * "nak" arrives.
     */
    private final int[] currentIndexes = new int[]{0, 0, 0, 0};

    /**
     * With 1000 ms between runs, a slot waits about 30 seconds for all keys before the check
     * fails.
     */
    private final int ALLCOUNT = 30;

    private int keyCount = 0;//按键个数

    private final boolean[] hasQuery = new boolean[]{false, false, false, false};//保证query只处理一次

    public IParser provideParser() {
        return new PassiveParser();
    }

    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);
        // A missing KEY_COUNT means 4 keys, and a non-numeric value makes parseInt throw. A value
        // of 0 skips the key check and asks for info right after "nak".
        keyCount = (params.get("KEY_COUNT") == null ? 4 : Integer.parseInt(params.get("KEY_COUNT")));
        // Each row has keyCount entries, so key numbers above keyCount in a report are dropped by
        // the bounds check in parse.
        keys = new boolean[4][keyCount];
        Logger.d(params);
    }

    @Override
    public void open() {
        super.open();
        // Clearing the flags lets each slot upload one query result again after reopening.
        Arrays.fill(hasQuery, false);
        passiveShow(true, true, -1);
    }

    /**
     * Sends a "passive" request through netCallback to show or hide the prompt. A hide request
     * carries a null value rather than "false", and pos is ignored when targetAll is set.
     */
    public void passiveShow(boolean isShow, boolean targetAll, int pos) {
        HashMap<String, String> passiveDatas = new HashMap<>();
        passiveDatas.put("isShow", isShow ? "true" : null);
        if (targetAll) {
            for (int i = 0; i < 4; i++) {
                netCallback.net("passive", passiveDatas, i, null);
            }
        } else {
            netCallback.net("passive", passiveDatas, pos, null);
        }
    }

    @Override
    public void close() {
        super.close();
        for (Handler handler : handlers) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void resetKeys(int pos) {
        for (int i = 0; i < keyCount; i++) {
            keys[pos][i] = false;
        }
    }

    /**
     * Returns true only when every entry for the slot is set. With keyCount 0 the row is empty, so
     * the result is true.
     */
    private boolean allKeysPressed(int pos) {
        boolean result = true;
        for (boolean key : keys[pos]) {
            if (!key) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Frames that are not CommonData are ignored. The sender argument is cast to PassiveSender, so
     * it must come from provideSender.
     */
    protected void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sender) {
        Logger.d(serialData);
        PassiveSender huameiSender = ((PassiveSender) sender);
        if (!(serialData instanceof CommonData)) {
            return;
        }
        CommonData<HashMap<String, String>> data = (CommonData<HashMap<String, String>>) serialData;
        // "nak" answers the connect command from manualResult and starts a new run. It hides the
        // prompt, drops pending polls, key marks and collected data, and restarts message ids
        // before the next step.
        if (data.getCmd().equals("nak")) {
            hasQuery[pos] = false;
            passiveShow(false, false, pos);
            currentIndexes[pos] = 0;
            resetKeys(pos);
            handlers[pos].removeCallbacksAndMessages(null);
            datasMap[pos].clear();
            datasMap[pos].putAll(params);
            huameiSender.resetMsgId();
            if (statusCallback != null) {
                statusCallback.start(pos);
            }
            if (uiValueCallback != null) {
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("串口通信正常", 1), ""), pos);
            }
            // Without keys to check, the info command goes out at once. Otherwise KeyTask first
            // runs one second later.
            if (keyCount == 0) {
                managers[pos].send(((PassiveSender) senders[pos]).sendGetInfoCmd());
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取按键信息,请依次按下按键", 2), ""), pos);
                }
                handlers[pos].postDelayed(keyTasks[pos], 1000);
            }
        }
        if (data.getCmd().equals("info")) {
            parseDataAndDelieveUiValue(data.getParams(), pos);
            // Copies device identifiers under the MAC and VERSION keys that the upload payload
            // uses.
            if (datasMap[pos].get("Gsm_Imei") != null) {
                datasMap[pos].put("MAC", datasMap[pos].get("Gsm_Imei"));
            }
            if (datasMap[pos].get("Mcu_Ver") != null) {
                datasMap[pos].put("VERSION", datasMap[pos].get("Mcu_Ver"));
            }
            if (netCallback != null) {
                HashMap<String, String> maps = new HashMap<>();
                // The broadcast "imei" value is taken from Bluetooth_Mac, or is empty when that
                // field is absent.
                maps.put("imei", datasMap[pos].get("Bluetooth_Mac") == null ? "" : datasMap[pos].get("Bluetooth_Mac"));
                maps.put("broadcast_action", "com.syrafen.coldchain.selfdevelopedtc.print");
                netCallback.net("broadcast", maps, pos, null);
            }
            // The query command is sent only after info has been handled, so query data arrives
            // second.
            manager.send(huameiSender.sendQueryCmd());
        }
        if (data.getCmd().equals("report") && data.getKeyValue() != null) {
            // Key numbers are 1-based: keyValue 3 sets index 2. With keyCount 4, keyValue 5 gives
            // index 4, which fails the check and is ignored.
            if (data.getKeyValue() - 1 < keys[pos].length) {
                keys[pos][data.getKeyValue() - 1] = true;
            }
        }
        if (data.getCmd().equals("query")) {
            // Repeated query frames are ignored until the next "nak" or open, so each run uploads
            // only once.
            if (hasQuery[pos]) return;
            hasQuery[pos] = true;
            parseDataAndDelieveUiValue(data.getParams(), pos);
            if (uiValueCallback != null) {
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始上报服务器", 2), ""), pos);
            }
            netCallback.net("dtuResultUp2", datasMap[pos], pos, new ISerialDexNetListener() {
                public void netSuccess(Object obj, Integer pos) {
                    DtuResult dtuResult = (DtuResult) obj;

                    // When the result is false, the names of failed checks are joined with two
                    // spaces. For example, failed checks A and B become "A  B  ".
                    if (dtuResult.getResult()) {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报成功", 1), ""), pos);
                        }
                        if (statusCallback != null) {
                            statusCallback.end(true, pos);
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (CheckList checkList : dtuResult.getCheckList()) {
                            if (!checkList.getCheckResult()) {
                                sb.append(checkList.getName()).append("  ");
                            }
                        }
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败", 1), ""), pos);
                        }
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("失败原因:" + sb.toString(), 1), ""), pos);
                        }
                        if (statusCallback != null) {
                            statusCallback.end(false, pos);
                        }
                    }
                    // Success and failure both show the prompt again, ready for the next device on
                    // this slot.
                    passiveShow(true, false, pos);
                }

                public void netError(Throwable t, Integer pos) {
                    // An unresolved host gets a network-fault message. Any other error shows its
                    // own message text.
                    if (t instanceof UnknownHostException) {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败,网络连接故障", 2), ""), pos);
                        }
                    } else {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败 " + t.getMessage(), 2), ""), pos);
                        }
                    }
                    // A transport error always ends the slot as failed.
                    if (statusCallback != null) {
                        statusCallback.end(false, pos);
                    }
                    passiveShow(true, false, pos);
                }
            });
        }
        if (data.getCmd().equals("set")) {

        }
    }

    /**
     * Only "passive_start" acts. It sends the connect command, and the device's "nak" reply then
     * drives parse.
     */
    public void manualResult(Pair<String, String> result, Integer pos) {
        if ("passive_start".equals(result.first)) {
            managers[pos].send(((PassiveSender) senders[pos]).sendConnectCmd());
        }
    }

    /**
     * Each field is shown as "label:value". The label is the params value for that key when one
     * exists, otherwise the raw key. All fields are then merged into the slot map, overwriting
     * earlier values.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> data, int pos) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
                }
            }
        }
        datasMap[pos].putAll(data);
    }


    /**
     * Polls one slot every second until all keys are pressed or ALLCOUNT runs pass.
     */
    public class KeyTask implements Runnable {
        private final int pos;

        public KeyTask(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // Example: if all keys are set by the third run, the count is 3, not 30, so info is
            // requested and the count resets to 0.
            currentIndexes[pos] += 1;
            boolean result = allKeysPressed(pos);
            // On the thirtieth run the check passes or fails for good, and the task is not posted
            // again.
            if (currentIndexes[pos] == ALLCOUNT) {//等待超时
                if (result) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), pos);
                    }
                    managers[pos].send(((PassiveSender) senders[pos]).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), pos);
                    }
                } else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验失败", 0), ""), pos);
                    }
                    if (statusCallback != null) {
                        statusCallback.end(false, pos);
                    }
                    passiveShow(true, false, pos);
                }
                currentIndexes[pos] = 0;
            } else {
                if (result) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), pos);
                    }
                    managers[pos].send(((PassiveSender) senders[pos]).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), pos);
                    }
                    currentIndexes[pos] = 0;
                } else {
                    // Not all keys are pressed yet, so the task posts itself again and the count
                    // keeps rising toward ALLCOUNT.
                    handlers[pos].postDelayed(this, 1000);
                }
            }
        }
    }

}
