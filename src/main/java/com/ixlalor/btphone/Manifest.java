package com.ixlalor.btphone;

public final class Manifest {
    public static final class permission {
        public static final String START_SMS_SERVICE="ixlalor.permission.START_SMS_SERVICE";
    }
}
