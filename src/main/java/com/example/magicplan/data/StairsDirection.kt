/*
 * Marks which way a staircase runs; Stairs defaults to UP.
 */
package com.example.magicplan.data

enum class StairsDirection { UP, DOWN }
