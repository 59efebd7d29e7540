// ARCore stand-in (stubs/): thrown when ARCore cannot be used on this phone.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
}
