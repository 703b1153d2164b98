/*
 * Stand-in for the GameStick console service's AppItems answer type. The game only passes it through
 * the response interface and reads nothing from it.
 */
package com.playjam.gamestick.databaseinterfaceservice;

public class AppItems {
}
