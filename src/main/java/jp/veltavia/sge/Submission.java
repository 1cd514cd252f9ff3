package jp.veltavia.sge;

public class Submission {
    /**
     * Constant named MASTER_SUBMISSION with value 1.
     */
    public static final int MASTER_SUBMISSION   				= 1;
}
