package org.velreren.android.pingback.params;

/** The app's common parameters (set with PingbackInitializer.setP1CommonParameters). */
public abstract class BaseCommonParameterAppender implements PingbackParameterAppender {
}
