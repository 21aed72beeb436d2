package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Host stand-in: calls a service of another app by reflection, on the class
 * {@code kd.<cloud>.<app>.mservice.<service>Impl} (replacements of outside apps' services live in the stand-in).
 */
public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
		try {
			Class<?> type = Class.forName(className);
			for (Method method : type.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
					Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
							: type.getDeclaredConstructor().newInstance();
					return method.invoke(target, paras);
				}
			}
			throw new KDBizException(String.format("服务方法不存在：%s.%s", className, methodName));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage(), cause);
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.format("服务不存在：%s", className), e);
		}
	}
}
