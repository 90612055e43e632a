package com.syrorex.webapp.application;

import com.onesignal.e3_2;

/**
 * Holds a MyApplication reference for the e3_2.t_2 callback; it stays null until assigned by the
 * caller.
 */
public class ApplicationCallback implements e3_2.t_2 {
    public MyApplication application;
}
