// ARCore stand-in (stubs/): thrown by Session when ARCore's service app is not installed.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {
}
