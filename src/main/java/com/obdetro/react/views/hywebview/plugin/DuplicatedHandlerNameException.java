package com.obdetro.react.views.hywebview.plugin;

/**
 * 同一个handlerName重复注册时抛出
 */
public class DuplicatedHandlerNameException extends Exception {
}
