package com.example.magicplan.data
