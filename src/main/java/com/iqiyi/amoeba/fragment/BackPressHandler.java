/*
 * Contract for fragments that may consume a back press; returning true stops any further handling.
 */
package com.iqiyi.amoeba.fragment;

/**
 * 处理回退的接口，需要拦截回退事件的fragment实现
 */
public interface BackPressHandler {

    boolean handleBackPress();

}
