/*
 * Wraps a service object in a Binder, so a client that binds receives the same instance back
 * through getService.
 */
package norrovel.com;

import android.os.Binder;

/**
 * Hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
