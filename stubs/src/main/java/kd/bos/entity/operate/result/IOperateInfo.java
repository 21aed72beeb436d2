package kd.bos.entity.operate.result;

/**
 * Host stand-in: one message of an operation.
 */
public interface IOperateInfo {

	String getMessage();
}
