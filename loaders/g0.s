@ STM32G0 flash loader (Cortex-M0+). R0: data in SRAM, R1: flash address, R2: double words.
@ The caller has unlocked the flash and set FLASH_CR.PG. Halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m0plus
        .thumb
        ldr     r4, =0x40022010         @ FLASH_SR
        ldr     r3, =0x50000            @ BSY1 | CFGBSY
next:   cmp     r2, #0
        beq     done
        ldr     r5, [r0]
        ldr     r6, [r0, #4]
        str     r5, [r1]
        str     r6, [r1, #4]
busy:   ldr     r7, [r4]
        tst     r7, r3
        bne     busy
        movs    r5, #0xFA               @ OPERR | PROGERR | WRPERR | PGAERR | SIZERR | PGSERR
        tst     r7, r5
        bne     done
        adds    r0, #8
        adds    r1, #8
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
