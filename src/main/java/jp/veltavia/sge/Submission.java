/*
 * Holds a single int constant, MASTER_SUBMISSION, set to 1.
 */
package jp.veltavia.sge;

public class Submission {
    public static final int MASTER_SUBMISSION   				= 1;
}
