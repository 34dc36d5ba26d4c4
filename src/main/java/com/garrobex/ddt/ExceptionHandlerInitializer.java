package com.garrobex.ddt;

/**
 * Supporting interface to implement custom exception handlers and pass it to {@link CrashReporter#setExceptionHandlerInitializer(ExceptionHandlerInitializer)}. <br>
 * Implementation of this method is useful to set custom values to exception handler.
 */
public interface ExceptionHandlerInitializer {

    /**
     * Initializes Custom Exception Handler.<br>
     * This method will be called while {@link CrashReporter#uncaughtException(Thread, Throwable)} handles an exception.
     * 
     * @param reporter
     *            {@link CrashReporter} object which is used to handle the uncaught exception.
     */
    void initializeExceptionHandler(CrashReporter reporter);

}
