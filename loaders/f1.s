@ STM32F1/F3 flash loader (Cortex-M3/M4). R0: data in SRAM, R1: flash address, R2: half-words.
@ The caller has unlocked the flash and set FLASH_CR.PG. Halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m3
        .thumb
        ldr     r4, =0x4002200C         @ FLASH_SR
next:   cbz     r2, done
        ldrh    r5, [r0], #2
        strh    r5, [r1], #2
busy:   ldr     r6, [r4]
        tst     r6, #1                  @ BSY
        bne     busy
        tst     r6, #0x14               @ PGERR | WRPRTERR
        bne     done
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
