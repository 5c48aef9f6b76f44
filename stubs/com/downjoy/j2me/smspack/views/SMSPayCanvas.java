/*
 * Stand-in for the SMS payment SDK, which can't be had here. It sends no SMS: it shows the title
 * and description it was given and, on any key, answers unpaid and shows the previous screen again.
 */
package com.downjoy.j2me.smspack.views;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SMSPayCanvas extends Canvas {
    private MIDlet midlet;
    private Displayable back;
    private String title;
    private String description;
    private PayedCallback payedCallback;

    public SMSPayCanvas(MIDlet midlet, Displayable back, String channelCode, String appCode,
            String serviceCode, String feeCode, int feeIndex, String title, String description,
            String serviceNumber) {
        this.midlet = midlet;
        this.back = back;
        this.title = title;
        this.description = description;
        setFullScreenMode(true);
    }

    public void setPayedCallback(PayedCallback payedCallback) {
        this.payedCallback = payedCallback;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(title, 4, 4, Graphics.LEFT | Graphics.TOP);
        g.drawString(description, 4, 8 + g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        if (payedCallback != null) {
            payedCallback.callback(false);
        }
        Display.getDisplay(midlet).setCurrent(back);
    }
}
