// Stand-in for DataDroid 2.x com.foxykeep.datadroid.exception.CustomRequestException.
package com.foxykeep.datadroid.exception;

public abstract class CustomRequestException extends Exception {
}
