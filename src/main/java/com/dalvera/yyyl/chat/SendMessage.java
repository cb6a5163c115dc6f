/*
 * Declares an empty public class in the chat package, with no fields or methods.
 */
package com.dalvera.yyyl.chat;

public class SendMessage {
}
