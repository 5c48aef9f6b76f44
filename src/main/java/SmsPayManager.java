/*
 * Keeps one paid flag for permanent game activation, asks for payment through an SMS pay screen
 * and stores the flag in a one-record RMS store. getInstance gives the shared object. init must be
 * called with the MIDlet, the screen to return to and the game canvas before requestPay, because
 * startPay passes those fields to the pay canvas. requestPay records the pending type and shows
 * the pay canvas, and onPayResult takes the result, setting and saving paid only for type 1 on
 * success. drawInfo draws a scrolling block of contact text inside textBounds.
 */
import com.downjoy.j2me.smspack.views.SMSPayCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SmsPayManager {
    public static boolean active = true;

    private static SmsPayManager instance = null;

    private SMSPayCanvas payCanvas;
    private MIDlet midlet;
    private Displayable displayable;
    private GameCanvas callback;
    // 付费状态 0:无 1:永久激活游戏
    public byte payState;

    /**
     * Loaded by init through loadState. Once it is true, requestPay returns true at once without
     * showing anything.
     */
    private boolean paid = false;

    private String appCode = "YOUR_APP_CODE";
    private String channelCode = "YOUR_CHANNEL_CODE";
    private String serviceCode = "00";
    private String feeCode = "000";
    private String serviceNumber = "0000-00000000";

    /**
     * The clip rectangle for drawInfo as x, y, width, height. textScrollY starts at its top y.
     */
    private int[] textBounds = {18, 45, 210, 160};
    private int textScrollY = textBounds[1];

    /**
     * 获取SmsPayManager单例实例
     */
    public static SmsPayManager getInstance() {
        if (null == SmsPayManager.instance){
            SmsPayManager.instance = new SmsPayManager();
        }
        return SmsPayManager.instance;
    }

    /**
     * 初始化短信支付管理器
     */
    public void init(MIDlet midlet, Displayable displayable, GameCanvas callback) {
        this.midlet = midlet;
        this.displayable = displayable;
        this.callback = callback;

        loadState();
    }

    /**
     * 启动支付流程
     *
     * @param feeIndex 费用索引
     * @param title 支付标题
     * @param description 支付描述
     */
    private void startPay(int feeIndex, String title, String description) {
        // Builds a new pay canvas for every request, passing the fixed codes, the fee index and
        // the texts, and makes it the current display at once.
        payCanvas = new SMSPayCanvas(
                midlet,
                displayable,
                channelCode,
                appCode,
                serviceCode,
                feeCode,
                feeIndex,
                title,
                description,
                serviceNumber
        );

        payCanvas.setPayedCallback(new PaymentCallback());
        Display.getDisplay(midlet).setCurrent(payCanvas);
    }

    /**
     * 支付结果回调处理
     *
     * @param success 是否支付成功
     */
    public void onPayResult(boolean success) {
        System.out.println(new StringBuffer().append("扣费状态").append(success).toString());

        // Only a pending type 1 acts on the result. On failure paid stays false and nothing is
        // saved, and any other type is simply cleared.
        switch (payState) {
            case 1:
                if (success) {
                    paid = true;
                    saveState();
                }
                break;
        }

        payState = 0;
    }

    /**
     * 申请支付
     * @param payType 支付类型
     * @return 是否已支付
     */
    public boolean requestPay(byte payType) {
        // A false return does not mean payment was refused. It means the pay screen was just shown
        // for type 1, or that nothing happened for other types.
        if (paid) {
            return true;
        }

        payState = payType;
        boolean skipFlag = false;

        switch (payType) {
            case 1:
                startPay(6, "永久激活游戏。", "体验正版，永久激活游戏。");
                break;
        }

        return skipFlag;
    }

    // 保存付费状态到RMS
    public void saveState() {
        // 数据流
        ByteArrayOutputStream byteStream;
        DataOutputStream dataStream;
        RecordStore recordStore;
        byte[] state;

        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(paid);

            // Opening with create set to true makes sure the store exists before it is deleted.
            // Recreating it makes the new record id 1, which is the id loadState reads.
            RecordStore.openRecordStore("dl_llxy", true).closeRecordStore();
            RecordStore.deleteRecordStore("dl_llxy");

            recordStore = RecordStore.openRecordStore("dl_llxy", true);
            state = byteStream.toByteArray();
            recordStore.addRecord(state, 0, state.length);

            recordStore.closeRecordStore();
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从RMS加载付费状态
    public void loadState() {
        // 数据流
        ByteArrayInputStream byteStream;
        DataInputStream dataStream;
        RecordStore recordStore;
        byte[] stateData;

        try {
            recordStore = RecordStore.openRecordStore("dl_llxy", true);
            // On first run the store is created empty, and paid keeps its default of false.
            if (0 >= recordStore.getNumRecords()) {
                recordStore.closeRecordStore();
                return;
            }

            stateData = recordStore.getRecord(1);
            byteStream = new ByteArrayInputStream(stateData);
            dataStream = new DataInputStream(byteStream);

            paid = dataStream.readBoolean();
            dataStream.close();
            byteStream = null;
            stateData = null;

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawInfo(Graphics g) {
        String[] info = {"游戏开发商:", "示例工作室", "客服电话:",
                "００００－００００００００", "客服邮箱:",
                "ｅｍａｉｌ：ｓｕｐｐｏｒｔ＠ｓｔｕｄｉｏ．ｅｘａｍｐｌｅ"};
        int processedLines = 0;
        int index = 0;
        // Characters per line is the clip width divided by the width of one wide glyph. For
        // example, 210 / 12 gives 17.
        int maxCharsPerLine = textBounds[2]
                / g.getFont().stringWidth("我");
        g.setClip(textBounds[0], textBounds[1], textBounds[2],
                textBounds[3]);
        while (true) {
            if (index >= info.length) {
                break;
            }
            // Rounds up. For example, a 20-character string with 17 per line takes 2 lines: 17
            // characters, then the last 3.
            int lineCount = info[index].length() / maxCharsPerLine
                    + (info[index].length() % maxCharsPerLine == 0 ? 0 : 1);
            for (int j = 0; j < lineCount - 1; j++) {
                g.drawSubstring(
                        info[index],
                        j * maxCharsPerLine,
                        maxCharsPerLine,
                        textBounds[0],
                        textScrollY
                                + (processedLines + j)
                                * (g.getFont().getHeight() + 1),
                        Graphics.LEFT | Graphics.TOP);
            }
            // The last piece is drawn separately because its length is whatever remains after the
            // full lines.
            g.drawSubstring(info[index], (lineCount - 1) * maxCharsPerLine,
                    info[index].length() - (lineCount - 1) * maxCharsPerLine,
                    textBounds[0], textScrollY
                            + (processedLines + lineCount - 1)
                            * (g.getFont().getHeight() + 1),
                    Graphics.LEFT | Graphics.TOP);
            processedLines += lineCount;
            index++;
        }

        // Scrolls only when the text, at font height + 1 per line, is taller than the clip. It
        // moves 3 pixels up per call and jumps back to the top once the text has moved a full clip
        // height above zero.
        if (processedLines * (g.getFont().getHeight() + 1) > textBounds[3]) {
            textScrollY -= 3;
            if (textScrollY <= -textBounds[3]) {
                textScrollY = textBounds[1];
            }
        } else {
            textScrollY = textBounds[1];
        }
    }
}
