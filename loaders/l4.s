@ STM32L4/L4+/G4 flash loader (Cortex-M4). R0: data in SRAM, R1: flash address, R2: double
@ words. The caller has unlocked the flash and set FLASH_CR.PG. Halts with R2 = 0 when all are
@ written.
        .syntax unified
        .cpu    cortex-m4
        .thumb
        ldr     r4, =0x40022010         @ FLASH_SR
next:   cbz     r2, done
        ldr     r5, [r0], #4
        ldr     r6, [r0], #4
        str     r5, [r1], #4
        str     r6, [r1], #4
busy:   ldr     r7, [r4]
        tst     r7, #0x10000            @ BSY
        bne     busy
        tst     r7, #0xFA               @ OPERR | PROGERR | WRPERR | PGAERR | SIZERR | PGSERR
        bne     done
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
