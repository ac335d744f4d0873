@ STM32L5/U5 flash loader (Cortex-M33). R0: data in SRAM, R1: flash address, R2: double words.
@ The caller has unlocked the flash and set FLASH_NSCR.PG. The U5 programs quad words: after
@ its first double word only WDW is set, and a last half quad word is completed with 0xFF.
@ Halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m33
        .thumb
        ldr     r4, =0x40022020         @ FLASH_NSSR
next:   cbz     r2, last
        ldr     r5, [r0], #4
        ldr     r6, [r0], #4
        str     r5, [r1], #4
        str     r6, [r1], #4
        bl      wait
        bne     done
        subs    r2, #1
        b       next
last:   ldr     r7, [r4]
        tst     r7, #0x20000            @ WDW: half a quad word is waiting
        beq     done
        mov     r5, #-1
        str     r5, [r1], #4
        str     r5, [r1], #4
        bl      wait
        beq     done
        movs    r2, #1
done:   bkpt    #0
wait:   ldr     r7, [r4]
        tst     r7, #0x10000            @ BSY
        bne     wait
        tst     r7, #0xFA               @ OPERR | PROGERR | WRPERR | PGAERR | SIZERR | PGSERR
        bx      lr
        .align  2
        .ltorg
