/*
 * Drives a fixed serial command sequence against one slot and reports the collected device values
 * to a server. manualResult starts a WorkTask on a single-thread executor, which sends syn, uart,
 * cfset, monitor and info in turn through the slot's sender and manager. parse feeds each incoming
 * CommonData into a blocking deque that the task polls for its reply. Replies are merged into
 * datasMap, which is seeded from the init params, and after the last command the map is posted
 * through netCallback. After the first monitor reply the task waits on ackLock until
 * passive_continue wakes it, and close or a new passive_start interrupts the running task and
 * waits for it to finish.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.QueuedBean;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {
    /**
     * Slot index of the active run: its port, its sender, the callbacks and the UI.
     */
    private final int pos=3;
    /**
     * Values gathered in one run: the init params plus every map-valued reply, with MAC and
     * VERSION copied from Gsm_Imei and Mcu_Ver. This map is what gets posted at the end.
     */
    private final HashMap<String,String> datasMap=new HashMap<>();
    private final ExecutorService pool= Executors.newSingleThreadExecutor();//对于单个线程来说  线程池可以重复使用
    private final Gson gson=new Gson();
    /**
     * Monitor that holds the worker after the first monitor reply until manualResult receives
     * passive_continue.
     */
    private final Object ackLock=new Object();
    /**
     * Commands still to run, head first. A bean leaves only once its reply is accepted, so a retry
     * resends the head.
     */
    private final LinkedBlockingQueue<QueuedBean> taskQueue=new LinkedBlockingQueue<>();
    /**
     * Replies pushed by parse. The worker reads the newest one and clears the deque before
     * resending, so old replies are not matched against the new send.
     */
    private final LinkedBlockingDeque<CommonData> serialDataQueue=new LinkedBlockingDeque<>();
    /**
     * Handle of the running WorkTask, used by manualResult and close to cancel the task and wait
     * for it.
     */
    private Future future;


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
        Logger.d(params);

    }
    /**
     * Sends one status line to the UI for slot pos. The message and its color code are wrapped as
     * the first element of a pair whose second element is empty; nothing happens without a UI
     * callback.
     */
    public void showUi(String msg,int color){
        if(uiValueCallback!=null)
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>(msg, color),""),pos);
    }
    /**
     * Order-free check: the sizes must match and every item of list1 must occur in list2.
     * Duplicates are not counted, so [a, a] against [a, b] passes the size test and both lookups
     * of a succeed, giving true.
     */
    public static boolean areListsConsistent(ArrayList<String> list1, ArrayList<String> list2) {
        if (list1.size() != list2.size())
            return false;
        for (String  item : list1) {
            if (! list2.contains(item))
                return false;
        }
        return true;
    }
    /**
     * One full run of the command sequence. Every ending (success, failure or the report hand-off)
     * throws InterruptedException, so the catch below sets the interrupt flag and the outer loop
     * stops. Any other throwable falls through to a fresh run from syn.
     */
    public class WorkTask implements Runnable{

            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted() ){
                    try {
                        PassiveSender sender= (PassiveSender) senders[pos];
                        sender.resetMsgId();
                        SerialConnectionManager manager=managers[pos];
                        // Each run starts from the init params, so values from an earlier run are
                        // not reported again.
                        resetDatasMap();
                        passiveShow(0,pos);
                        if(statusCallback!=null)
                            statusCallback.start(pos);

                        // The sequence is rebuilt for each run because beans are consumed and
                        // their retry counts decremented.
                        taskQueue.clear();
                        taskQueue.put(new QueuedBean("syn", 20, 300));
                        taskQueue.put(new QueuedBean("uart", 5, 300));
                        taskQueue.put(new QueuedBean("cfset",5, 300));
                        taskQueue.put(new QueuedBean("monitor", 20, 300, 1000));
                        taskQueue.put(new QueuedBean("info", 16, 300, 1000));
                        while (!taskQueue.isEmpty()) {
                            QueuedBean bean = taskQueue.peek();
                            // Out of retries: report the failure, end the run as failed and leave
                            // through the interrupt path.
                            if (bean != null && bean.getRetryCount() <= 0) {
                                //重试多次还是失败的
                                showUi("重试多次均失败,请检查装置和连线",2);
                                passiveShow(1,pos);
                                if(statusCallback!=null)
                                    statusCallback.end(false,pos);
                                throw new InterruptedException();
                            }
                            // A delay set on an earlier pass, as the Com_Port case sets 3000,
                            // applies before every later send of this bean.
                            if (bean != null && bean.getDelay() != 0) {
                                Thread.sleep(bean.getDelay());
                            }

                            showUi("发送指令:"+bean.getCmd(),2);
                            String info= sender.getCmdInfo(bean.getCmd());
                            if(info!=null)
                                showUi("指令信息:"+info,2);
                            manager.send(sender.getCmdInstance(bean.getCmd()));
                            // The count drops on every send, not on every failure, so a bean with
                            // count 5 is sent at most 5 times. Timeouts, replies for another
                            // command and NC or NF answers each use up one send.
                            bean.setRetryCount(bean.getRetryCount() - 1);

                            CommonData serialData;
                            try {


                                // pollLast takes the newest reply. On a timeout or null reply the
                                // deque is cleared and the same bean is sent again. An interrupt
                                // (a new start or close) ends the run.
                                serialData = serialDataQueue.pollLast(bean.getTimeout(), TimeUnit.MILLISECONDS);
                                if(serialData==null)
                                    throw new Exception("serialData null");
                                Logger.d(new String(serialData.getRawData()));
                            } catch (InterruptedException e) {
                                throw e;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Drop whatever has arrived so that the resend waits for a new
                                // reply.
                                serialDataQueue.clear();
                                continue;
                            }
                            Logger.d("serialCmd:"+serialData.getCmd()+",,,currentCmd:"+bean.getCmd());
                            // Only syn is answered by ack. Accepting it removes syn from the queue
                            // and moves on to uart.
                            if ("ack".equals(serialData.getCmd())&&"syn".equals(bean.getCmd())) {
                                showUi("串口通信正常",1);
                                taskQueue.take();
                                continue;
                            }

                            // The check runs after the decrement, so with a starting count of 20
                            // it matches only the first answered monitor send. The worker shows
                            // the monitor screen and waits on ackLock until passive_continue, then
                            // goes on to handle this reply.
                            if ("monitor".equals(serialData.getCmd())&&"monitor".equals(bean.getCmd())&&bean.getRetryCount()==19){
                                synchronized (ackLock){
                                    passiveShow(2,pos);
                                    //停留监控界面
                                    ackLock.wait();
                                }
                            }
                            // Replies for any other command are discarded in the else branch and
                            // the head is resent.
                            if ((serialData.getCmd() != null && serialData.getCmd().equals(bean.getCmd()))) {
                                //首先按照指令进行的接收处理

                                if(serialData.getParams() instanceof String){
                                    // NC and NF string answers mean the device is not ready; the
                                    // deque is cleared and the same command is resent.
                                    if("NC".equals(serialData.getParams())){
                                        showUi("设备未连接,尝试重新发送指令",2);
                                        serialDataQueue.clear();
                                        continue;
                                    }else if ("NF".equals(serialData.getParams())){

                                        showUi("设备未完成指令,尝试重新发送指令",2);
                                        serialDataQueue.clear();
                                        continue;

                                    }
                                }
                                // cfset must return the same check point list that checkPoint set
                                // on the sender. A mismatch, or a reply that is not a string list,
                                // fails the whole run.
                                if("cfset".equals(serialData.getCmd())){
                                    try {
                                        boolean flag;
                                        // With no check points configured, any reply is accepted.
                                        if(sender.getCheckPoints().size()==0){
                                            flag=true;
                                        }else
                                            flag= areListsConsistent((ArrayList<String>) serialData.getParams(), sender.getCheckPoints());

                                        if(!flag){
                                            showUi("cfset检测点列表存在错误,返回:"+gson.toJson(serialData.getParams()),1);
                                            passiveShow(1,pos);

                                            if(statusCallback!=null)
                                                statusCallback.end(false,pos);
                                            throw new InterruptedException();
                                        }
                                        showUi("cfset检测点列表一致:"+gson.toJson(sender.getCheckPoints()),1);

                                    }catch (InterruptedException e){
                                        throw e;
                                    }catch (Exception e){
                                        // A cast or lookup error during the comparison is reported
                                        // with its message and also fails the run.
                                        showUi("cfset检测点检测报错,错误信息:"+(e.getMessage()==null?"null":e.getMessage()),1);
                                        passiveShow(1,pos);
                                        if(statusCallback!=null)
                                            statusCallback.end(false,pos);
                                        throw new InterruptedException();
                                    }
                                }
                                if("info".equals(serialData.getCmd())){
                                    if(serialData.getParams() instanceof HashMap){
                                        HashMap<String,String> map= (HashMap<String, String>) serialData.getParams();
                                        // Socket still connecting: info is resent without changing
                                        // its delay.
                                        if(map.containsKey("Socket")&&"connecting".equals(map.get("Socket"))){
                                            showUi("Socket正在连接中,尝试重新发送指令",2);
                                            serialDataQueue.clear();
                                            continue;

                                        }
                                        // Com_Port still connecting: the delay of info is raised
                                        // to 3000 ms for every remaining attempt before it is
                                        // resent.
                                        if(map.containsKey("Com_Port")&&"connecting".equals(map.get("Com_Port"))){
                                            showUi("Com_Port正在连接中，尝试重新发送指令",2);
                                            //将currentbean的delay设置成3000
                                            bean.setDelay(3000);
                                            serialDataQueue.clear();
                                            continue;
                                        }

                                    }
                                }

                                //可选操作
                                if("query".equals(serialData.getCmd())){
                                }


                                //info里面包含数据信息，查询指令的结果。
                                if(serialData.getParams() instanceof HashMap){
                                    // Map replies such as info are shown field by field and merged
                                    // into datasMap.
                                    parseDataAndDelieveUiValue((HashMap<String, String>) serialData.getParams(),pos);
                                }
                                // Server-facing keys: MAC mirrors Gsm_Imei and VERSION mirrors
                                // Mcu_Ver whenever those values have been received.
                                if(datasMap.get("Gsm_Imei")!=null)
                                    datasMap.put("MAC",datasMap.get("Gsm_Imei"));
                                if(datasMap.get("Mcu_Ver")!=null)
                                    datasMap.put("VERSION",datasMap.get("Mcu_Ver"));
                                // Accepted: remove the head and clear the deque so the next
                                // command starts with no replies pending.
                                taskQueue.take();
                                serialDataQueue.clear();

                            }else{
                                //不处理直接循环忽略
                                serialDataQueue.clear();
                                continue;
                            }
                        }

                        showUi("开始上报服务器",2);
                        // The report runs through netCallback with a listener. The worker does not
                        // wait for it and exits through the throw below, so the final status and
                        // passiveShow come from the listener.
                        netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {
                            public void netSuccess(Object bean, Integer pos) {
                                DtuResult dtuResult= (DtuResult) bean;
                                if (dtuResult.getResult()){
                                    showUi("上报成功",1);
                                    if(statusCallback!=null)
                                        statusCallback.end(true,pos);
                                }else {
                                    // When the report is rejected, the names of the failed check
                                    // items are joined with two spaces for the UI.
                                    StringBuilder sb=new StringBuilder();
                                    for (CheckList item: dtuResult.getCheckList()){
                                        if(!item.getCheckResult()){
                                            sb.append(item.getName()).append("  ");
                                        }
                                    }
                                    showUi("上报失败",1);
                                    showUi("失败原因:"+sb.toString(),1);
                                    if(statusCallback!=null)
                                        statusCallback.end(false,pos);
                                }
                                passiveShow(1,pos);
                            }

                            public void netError(Throwable t, Integer pos) {
                                // An unknown host is shown as a network fault; any other error
                                // shows its message.
                                if(t instanceof UnknownHostException){
                                    showUi("上报失败,网络连接故障",2);
                                }else {
                                    showUi("上报失败 "+t.getMessage(),2);
                                }

                                if(statusCallback!=null)
                                    statusCallback.end(false,pos);
                                passiveShow(1,pos);
                            }
                        });
                        throw new InterruptedException();
                    } catch (InterruptedException e) {
                        // Restoring the flag makes the while condition false, which ends the task.
                        Thread.currentThread().interrupt();
                        // 恢复中断状态，退出线程
                        e.printStackTrace();
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
        }


    /**
     * Receives decoded serial data for the slot. Only CommonData goes to the deque and anything
     * else is dropped; put on this unbounded deque does not block.
     */
    protected void parse(SerialData serialData, int pos, SerialConnectionManager serialConnectionManager, ISendable s) {

        if (serialData instanceof CommonData){
            try {
               serialDataQueue.put((CommonData) serialData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles UI requests by key. Inside this method pos is the parameter, so uart and checkPoint
     * configure the sender of the caller's slot, while WorkTask reads senders at the field's slot
     * 3.
     */
    public void manualResult(Pair<String, String> resultPair, Integer pos) {
        //首先开始指令周期

        if ("passive_start".equals(resultPair.first)){
            //等待上一次线程结束
            if(future!=null&&!future.isDone()){
                //将线程中断
                future.cancel(true);
            }
            // cancel(true) interrupts the worker. Polling every 100 ms until the task is done
            // keeps a second run from touching the queues before the new task is submitted.
            while (future!=null&&!future.isDone()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            future=pool.submit(new WorkTask());

        }
        if("passive_continue".equals(resultPair.first)){
            synchronized (ackLock){
                ackLock.notifyAll();
            }
        }
        // uart carries a JSON object of strings for the sender's uart data. checkPoint below
        // carries a JSON array of strings that cfset replies are compared with.
        if("uart".equals(resultPair.first)){
            Type typeHashMap=new TypeToken<HashMap<String,String>>(){}.getType();
            HashMap<String,String> uartData=gson.fromJson(resultPair.second,typeHashMap);
            ((PassiveSender)senders[pos]).initUartData(uartData);

        }
        if("checkPoint".equals(resultPair.first)){
            Type typeList=new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> list;
            list = gson.fromJson(resultPair.second,typeList);
            Logger.d(list);
            ((PassiveSender)senders[pos]).initCheckPointData(list);

        }

    }
    /**
     * Each field is shown as label:value with color 1. The label comes from params when it has an
     * entry for the key, otherwise the raw key is used; for example, key Mcu_Ver with value x and
     * no params entry shows Mcu_Ver:x.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData,int pos){
        for (Map.Entry<String,String> item:mapData.entrySet() ) {
             if (params.get(item.getKey())!=null){
                 if(uiValueCallback!=null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(item.getKey()) + ":" + item.getValue(), 1), ""),pos);
            }else {
                 if(uiValueCallback!=null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(item.getKey() + ":" + item.getValue(), 1), ""),pos);

             }

        }
        // Later replies overwrite earlier values and any init params with the same key.
        datasMap.putAll(mapData);
    }
    /**
     * Asks the host through netCallback, with no listener, to switch the passive view. The flag is
     * 0 when a run starts, 2 during the monitor pause, and 1 on open, on failure and when
     * reporting ends.
     */
    public void passiveShow(int isShow,int pos){
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("isShow",String.valueOf(isShow));
        netCallback.net("passive",hashMap,pos,null);
    }

    /**
     * The init params form the base of every report.
     */
    public void resetDatasMap(){
        datasMap.clear();
        datasMap.putAll(params);
    }
    /**
     * Stops the base connection first, then interrupts any running task and waits for it, so no
     * worker is left blocked on the deque or on ackLock. Clearing future lets the next
     * passive_start submit without waiting.
     */
    @Override
    public void close() {
        super.close();
        if(future!=null&&!future.isDone()){
            //将线程中断
            future.cancel(true);
        }
        while (future!=null&&!future.isDone()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        future=null;
    }

    /**
     * After the base opens, the passive view is set to state 1.
     */
    @Override
    public void open() {
        super.open();
        passiveShow(1,pos);

    }
}
